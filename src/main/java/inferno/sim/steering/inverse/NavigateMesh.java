package inferno.sim.steering.inverse;

import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.geom.Inter;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;

/**
 * Steers towards the seek curve of its seek calc, pushed away from agents that come closer than
 * the sum of the radii plus a margin, and stepping aside from agents ahead of it. The push is
 * capped below the speed, so agents may overlap a little but never hold each other up for good.
 */
public class NavigateMesh implements ISteeringBehavior, Serializable {
	private static final long serialVersionUID = 1L;

	/** Clearance kept between agents' discs (m). */
	private static final double MARGIN = 0.1;
	/** The push is at most this fraction of the speed. */
	private static final double MAX_PUSH = 0.5;

	private final ISeekCalc d_seek;

	public NavigateMesh(ISeekCalc seek) {
		d_seek = seek;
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
		Occupant occ = agent.getOcc();
		Vector3d desired = MoveToGoal.getDesiredVel(seekCurve.curve, occ, kb);
		Vector3d push = new Vector3d();
		double dt = kb.getParams().timeStep;
		for (OccAgent o : kb.findOccs(OccLocator.testCyl(agent, occ.geometryRadius + MARGIN),
				OccLocator.exclude(agent, countedAgentFilter), false)) {
			Vector3d away = new Vector3d(agent.getPos().x - o.getPos().x, agent.getPos().y - o.getPos().y, 0);
			double dist = away.length();
			// Example: radii 0.25 and 0.3 with margin 0.1 and centres 0.5 apart give an overlap of
			// 0.15.
			double overlap = occ.geometryRadius + o.getOcc().geometryRadius + MARGIN - dist;
			// Agents no closer than the two radii plus the margin add no push.
			if (overlap <= 0) {
				continue;
			}
			// Both agents use the same name test, so with different names they part in opposite
			// directions.
			if (dist < 1e-9) {
				// on top of each other: part along x, by name order
				away.set(String.valueOf(agent.getName()).compareTo(String.valueOf(o.getName())) < 0 ? -1 : 1, 0, 0);
			} else {
				away.scale(1 / dist);
			}
			// each of the two takes half of the overlap away in one step
			push.scaleAdd(0.5 * overlap / dt, away, push);
			// A zero desired velocity gives a dot product of 0, so side is never normalized from a
			// zero vector.
			if (desired.dot(away) < 0) {
				// the other is ahead: step aside, away from it (to the right when head-on)
				Vector3d side = new Vector3d(desired.y, -desired.x, 0);
				side.normalize();
				// The sign picks the side facing away from the other. When away is exactly
				// opposite desired the dot is 0, and the push goes to the right.
				push.scaleAdd((side.dot(away) < 0 ? -0.5 : 0.5) * overlap / dt, side, push);
			}
		}
		// at most half the speed, so that an agent walking at full speed always gains on its goal
		if (push.length() > MAX_PUSH * occ.speed) {
			push.scale(MAX_PUSH * occ.speed / push.length());
		}
		Vector3d vel = Inter.add(desired, push);
		// The sum is then capped at the speed as well.
		if (vel.length() > occ.speed) {
			vel.scale(occ.speed / vel.length());
		}
		// Speed factor 1, yields to no agent, reactive, and has no blockers.
		return new Steer(seekCurve.curve.isEmpty() ? null : seekCurve.curve.get(0), vel, agent.getVel(),
				occ.priority, 1.0, Filters.rejectAll(), true, new OccAgent[0]);
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		return d_seek.getTimeLimit(kb, agent);
	}
}
