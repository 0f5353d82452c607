package inferno.sim.steering.simple;

import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.Seek;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;

/** Walks straight to the first point of the seek curve, heedless of others. */
public class MoveToGoal implements ISteeringBehavior, Serializable {
	private static final long serialVersionUID = 1L;

	private final ISeekCalc d_seek;

	public MoveToGoal(KB kb, OccAgent agent, IPathPlanner planner) {
		this(new Seek(kb, agent, planner, Double.NaN));
	}

	/** Walks along the seek curve of the given seek calc. */
	protected MoveToGoal(ISeekCalc seek) {
		d_seek = seek;
	}

	/**
	 * The velocity towards the first curve point, in plan, at the occupant's speed; within one step
	 * of it, the velocity that reaches it in that step. Zero with no point or on the point.
	 */
	public static Vector3d getDesiredVel(List<TriPoint> curve, Occupant occ, KB kb) {
		if (curve == null || curve.isEmpty()) {
			return new Vector3d();
		}
		// The height difference is dropped, so the whole speed goes into movement in plan whatever
		// the floor level.
		Vector3d v = new Vector3d(curve.get(0).p.x - occ.loc.x, curve.get(0).p.y - occ.loc.y, 0);
		double dist = v.length();
		double dt = kb.getParams().timeStep;
		// Below 1e-9 m the agent counts as on the point; this also keeps the scaling below from
		// dividing by zero.
		if (dist < 1e-9) {
			return new Vector3d();
		}
		// Within one step's walk, dist / dt lands exactly on the point at the end of the step;
		// otherwise the length becomes the speed. E.g. speed 1.2, dt 0.1: at 0.05 m the velocity
		// is 0.5 m/s, at 2 m it is 1.2 m/s.
		v.scale(dist <= occ.speed * dt ? 1 / dt : occ.speed / dist);
		return v;
	}

	@Override
	public void doorCrossed(double simTime, OccAgent agent, DoorQueue doorQueue) {
		d_seek.doorCrossed(simTime, agent, doorQueue);
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		return d_seek.generateSeekCurve(kb, agent);
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		return d_seek.getPathFollow(agent);
	}

	@Override
	public Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve, Predicate<OccAgent> countedAgentFilter) {
		return new Steer(seekCurve.curve.isEmpty() ? null : seekCurve.curve.get(0),
				getDesiredVel(seekCurve.curve, agent.getOcc(), kb), agent.getVel(), agent.getOcc().priority, 1.0,
				Filters.rejectAll(), false, new OccAgent[0]);
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		return d_seek.getTimeLimit(kb, agent);
	}
}
