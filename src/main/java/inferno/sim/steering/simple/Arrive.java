/*
 * Steers an agent onto the single point its source supplies. Each seek curve holds just that
 * point. The velocity comes from MoveToGoal.getDesiredVel, which scales the last step down so the
 * agent lands on the point. Crossing a door leaves no state to update.
 */
package inferno.sim.steering.simple;

import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;

/** Goes to the point its source gives and stops on it. */
public class Arrive implements ISteeringBehavior, Serializable {
	private static final long serialVersionUID = 1L;

	private final ITpSource d_source;

	public Arrive(ITpSource source) {
		d_source = source;
	}

	@Override
	public void doorCrossed(double simTime, OccAgent agent, DoorQueue doorQueue) {
		// It follows no path, so crossing a door changes nothing.
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		TriPoint tp = d_source.getTargetPoint(kb, agent);
		// With no target point the agent cannot be steered, so it is reported lost instead of
		// being given an empty curve.
		if (tp == null) {
			throw new LostException(agent.getName() + " has no target point");
		}
		return new SeekCurve(List.of(tp), null, Filters.acceptAll());
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		return agent.getPathFollow();
	}

	/** Towards the target at the occupant's speed, reaching it without overshoot. */
	@Override
	public Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve, Predicate<OccAgent> countedAgentFilter) {
		// The countedAgentFilter argument is not used; a reject-all filter and an empty agent
		// array go to the Steer instead. An empty curve yields a null target and zero velocity.
		return new Steer(seekCurve.curve.isEmpty() ? null : seekCurve.curve.get(0),
				MoveToGoal.getDesiredVel(seekCurve.curve, agent.getOcc(), kb), agent.getVel(),
				agent.getOcc().priority, 1.0, Filters.rejectAll(), false, new OccAgent[0]);
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		// The limit is always one time step past the current time, so it moves forward with every
		// step.
		return kb.getCurrentSimTime() + kb.getParams().timeStep;
	}
}
