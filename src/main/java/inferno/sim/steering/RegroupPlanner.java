package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.OccInfo;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

/**
 * Plans with another planner, and keeps a grouped agent waiting while a member of its group is
 * farther than the regroup distance from it and behind it (farther from its current seek point).
 * A wait lasts at most MAX_WAIT, so members that part ways do not wait for each other forever.
 */
public class RegroupPlanner implements IPathPlanner, Serializable {
	private static final long serialVersionUID = 1L;

	/** How far a member may be before the agent waits for it (m). */
	public static final double REGROUP_DIST = 3.0;
	/** The longest the agent waits before walking on (s). */
	public static final double MAX_WAIT = 60.0;

	private final IPathPlanner d_planner;
	/** When the current wait began, NaN while the group is together. */
	private double d_waitStart = Double.NaN;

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

	/** True while a member of the agent's group lags behind it, for at most MAX_WAIT. */
	public boolean isWaiting(KB kb, OccAgent agent) {
		String group = agent.getOcc().occupantGroup;
		Point3d pos = agent.getPos();
		PathFollow pf = agent.getPathFollow();
		Point3d goal = pf != null && pf.getSeek() != null ? pf.getSeek().getSeekPt().p : pos;
		boolean behind = false;
		for (OccAgent o : kb.getActiveAgents()) {
			behind |= o != agent && group != null && group.equals(o.getOcc().occupantGroup)
					&& o.getPos().distance(pos) > REGROUP_DIST && o.getPos().distance(goal) > pos.distance(goal);
		}
		double now = kb.getCurrentSimTime();
		if (!behind) {
			d_waitStart = Double.NaN;
		} else if (Double.isNaN(d_waitStart)) {
			d_waitStart = now;
		}
		return behind && now - d_waitStart <= MAX_WAIT;
	}

	/** Seeks like Seek, but while the agent waits its curve is its own location, so it stands. */
	public static class RegroupPlannerSeek implements ISeekCalc, Serializable {
		private static final long serialVersionUID = 1L;

		private final Seek d_seek;
		private final RegroupPlanner d_planner;

		public RegroupPlannerSeek(KB kb, OccAgent agent, RegroupPlanner planner) {
			d_seek = new Seek(kb, agent, planner, Double.NaN);
			d_planner = planner;
		}

		@Override
		public void doorCrossed(double simTime, OccAgent agent, DoorQueue doorQueue) {
			d_seek.doorCrossed(simTime, agent, doorQueue);
		}

		@Override
		public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
			SeekCurve sc = d_seek.generateSeekCurve(kb, agent);
			if (d_planner.isWaiting(kb, agent)) {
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
	public static class RegroupPlannerMoveToGoal implements ISteeringBehavior, Serializable {
		private static final long serialVersionUID = 1L;

		private final RegroupPlannerSeek d_seek;
		private final MoveToGoal d_move;

		public RegroupPlannerMoveToGoal(KB kb, OccAgent agent, RegroupPlanner planner) {
			d_seek = new RegroupPlannerSeek(kb, agent, planner);
			d_move = new MoveToGoal(kb, agent, planner);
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
			return d_move.steer(kb, agent, seekCurve, countedAgentFilter);
		}

		@Override
		public double getTimeLimit(KB kb, OccAgent agent) {
			return d_seek.getTimeLimit(kb, agent);
		}
	}
}
