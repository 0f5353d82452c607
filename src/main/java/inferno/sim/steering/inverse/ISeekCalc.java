package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

/** Works out what an agent seeks. */
public interface ISeekCalc {
	void doorCrossed(double simTime, OccAgent agent, DoorQueue doorQueue);

	/**
	 * Throws LostException when the agent has no seek to follow.
	 */
	SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException;

	PathFollow getPathFollow(OccAgent agent);

	/**
	 * The simulation time until which the last result holds.
	 */
	double getTimeLimit(KB kb, OccAgent agent);

	/** The field of view the agent senses walls and others in (radians). */
	double getSensingFOV(KB kb, OccInfo info);
}
