package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PartialPath;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.OccInfo;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Plans with another planner, and keeps a grouped agent waiting while a member of its group is
 * farther than the regroup distance from it and behind it (with more of its way left to go).
 */
public class RegroupPlanner implements IPathPlanner, Serializable {
	private static final long serialVersionUID = 1L;

	/** How far a member may be before the agent waits for it (m). */
	public static final double REGROUP_DIST = 3.0;

	private final IPathPlanner d_planner;

	private RegroupPlanner(IPathPlanner planner) {
		d_planner = planner;
	}

	/** A regroup planner for the agent, planning with the given planner. */
	public static RegroupPlanner createRegroupPlanner(OccAgent agent, KB kb, IPathPlanner planner) {
		return new RegroupPlanner(planner);
	}

	@Override
	public void setRoom(ANode room, OccAgent agent) {
		d_planner.setRoom(room, agent);
	}

	/** True while a member of the agent's group lags behind it. */
	public boolean isWaiting(KB kb, OccAgent agent) {
		// An agent with a null group never waits.
		String group = agent.getOcc().occupantGroup;
		Point3d pos = agent.getPos();
		double left = wayLeft(agent);
		boolean behind = false;
		// Every agent is scanned; the result is whether any member lags.
		for (OccAgent o : kb.getActiveAgents()) {
			// Both tests must hold, so near members and far members ahead do not count. Example: a
			// member 5 m away with 20 m left makes an agent with 12 m left wait.
			behind |= o != agent && group != null && group.equals(o.getOcc().occupantGroup)
					&& o.getPos().distance(pos) > REGROUP_DIST && wayLeft(o) > left;
		}
		return behind;
	}

	/**
	 * The way the agent has left along its path, beyond the door for a partial path; 0 without a path.
	 * Members are compared by it, not by the distance to one agent's seek point, which, when their
	 * seek points differ, can put each behind the other, so that both wait.
	 */
	private static double wayLeft(OccAgent agent) {
		PathFollow pf = agent.getPathFollow();
		if (pf == null || pf.getSeek() == null) {
			return 0;
		}
		// The length is measured from the agent's position, starting at the current seek's index
		// in the path.
		double dist = pf.getPath().getLength(agent.getPos(), pf.getPath().seeks.indexOf(pf.getSeek()));
		// For a partial path, restDist is added, so the way beyond its door is compared too.
		return pf.getPath() instanceof PartialPath ? dist + ((PartialPath) pf.getPath()).restDist : dist;
	}

	/** Seeks like Seek, but while the agent waits its curve is its own location, so it stands. */
	public static class RegroupPlannerSeek implements ISeekCalc, Serializable {
		private static final long serialVersionUID = 1L;

		private final Seek d_seek;
		private final RegroupPlanner d_planner;

		public RegroupPlannerSeek(KB kb, OccAgent agent, RegroupPlanner planner) {
			// NaN gives Seek's default field of view, PI.
			d_seek = new Seek(kb, agent, planner, Double.NaN);
			d_planner = planner;
		}

		@Override
		public void doorCrossed(double simTime, OccAgent agent, DoorQueue doorQueue) {
			d_seek.doorCrossed(simTime, agent, doorQueue);
		}

		@Override
		public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
			// Seek's curve is built first, so a LostException is still thrown while waiting.
			SeekCurve sc = d_seek.generateSeekCurve(kb, agent);
			if (d_planner.isWaiting(kb, agent)) {
				// Only the curve is replaced; the rest of the seek curve, such as its filter, is
				// kept. List.of gives an unmodifiable list.
				sc.curve = List.of(agent.getLoc());
			}
			return sc;
		}

		@Override
		public PathFollow getPathFollow(OccAgent agent) {
			return d_seek.getPathFollow(agent);
		}

		@Override
		public double getTimeLimit(KB kb, OccAgent agent) {
			return d_seek.getTimeLimit(kb, agent);
		}

		@Override
		public double getSensingFOV(KB kb, OccInfo info) {
			return d_seek.getSensingFOV(kb, info);
		}
	}

	/** Moves like MoveToGoal along a RegroupPlannerSeek's curve, so with zero velocity while waiting. */
	public static class RegroupPlannerMoveToGoal extends MoveToGoal {
		private static final long serialVersionUID = 1L;

		public RegroupPlannerMoveToGoal(KB kb, OccAgent agent, RegroupPlanner planner) {
			// The seek calc is made here, so this MoveToGoal always follows a RegroupPlannerSeek.
			super(new RegroupPlannerSeek(kb, agent, planner));
		}
	}
}
