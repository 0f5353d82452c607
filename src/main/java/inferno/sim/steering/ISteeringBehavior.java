package inferno.sim.steering;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

/** How an agent steers: what it seeks, and the velocity it takes towards it. */
public interface ISteeringBehavior {
	void doorCrossed(double simTime, OccAgent agent, DoorQueue doorQueue);

	/**
	 * Throws LostException when the agent has nothing to seek.
	 */
	SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException;

	/**
	 * The path and place on it that this behaviour follows.
	 */
	PathFollow getPathFollow(OccAgent agent);

	Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve, Predicate<OccAgent> countedAgentFilter);

	/** The time until which the last steer holds. */
	double getTimeLimit(KB kb, OccAgent agent);
}
