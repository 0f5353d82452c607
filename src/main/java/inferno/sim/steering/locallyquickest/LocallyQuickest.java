package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.TriEdge;
import inferno.data2.WingedEdge;
import inferno.sim.ElevatorModel;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate.DoorToGoalValue;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.steering.IPathPlanner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Plans an agent's way out when it enters a room: scores each door of the room by the local
 * queueing and walking time plus the time from the door to the best exit, and gives the agent
 * the path to the cheapest.
 */
public class LocallyQuickest implements IPathPlanner, Serializable {
	private static final long serialVersionUID = 1L;

	private final KB d_kb;

	public LocallyQuickest(KB kb) {
		d_kb = kb;
	}

	@Override
	public void setRoom(ANode room, OccAgent agent) {
		Occupant occ = agent.getOcc();
		ElevatorModel em = d_kb.getElevatorModel();
		// An edge is avoided only if it is a door that is closed and has no next open time;
		// ordinary edges and doors that will open stay usable.
		Predicate<PathChange> avoidance = pc -> !pc.edge.isDoor() || !(pc.edge.data.node.isClosed(d_kb, agent)
				&& Double.isInfinite(pc.edge.data.node.getNextOpenTime(d_kb, agent)));
		List<WingedEdge> exits = new ArrayList<>();
		for (WingedEdge e : d_kb.getMesh().getBoundaryEdges()) {
			if (e.isExit()) {
				exits.add(e);
			}
		}
		List<TargetCostComparer> costs = new ArrayList<>();
		Map<ILocalTarget, TargetInfo> infos = new LinkedHashMap<>();
		Map<ILocalTarget, TargetEval> evals = new LinkedHashMap<>();
		TargetCostComparer best = null;
		Path bestPath = null;
		for (WingedEdge door : room.getDoorsOutOfRoom()) {
			LocalDoorTarget target = new LocalDoorTarget(door);
			TargetInfo info = null;
			double bestTail = Double.POSITIVE_INFINITY;
			for (WingedEdge exit : exits) {
				DoorToGoalValue tail = d_kb.getPathEstimates().getDoorToGoal(room, door, exit, occ.geometryRadius, avoidance);
				if (tail != null) {
					TargetInfo ti = new TargetInfo(new ExitTarget(exit), tail);
					double t = ti.getTailTime(em, occ);
					// The first exit with a tail is taken even if its time is infinite. After that
					// only a strictly smaller time replaces it, so ties keep the earlier exit.
					if (info == null || t < bestTail) {
						info = ti;
						bestTail = t;
					}
				}
			}
			// A door is not scored if no exit can be reached beyond it or there is no acceptable
			// way to it.
			if (info == null || !target.isReachable(d_kb, agent, avoidance, info.target, info.tailInfo)) {
				continue;
			}
			LQuickPath local = target.getLocalPath(d_kb, agent, avoidance, info.target, info.tailInfo);
			if (local == null) {
				continue;
			}
			// Measured from the occupant's current location.
			double localDist = local.path.getLength(occ.loc, 0);
			infos.put(target, info);
			evals.put(target, new TargetEval(localDist));
			LocalTimeEstimate est = new LocalTimeEstimate();
			// The tail's walking distance is passed as the walk allowed after the door.
			double queue = target.getLocalQueueTimeEstimate(d_kb, agent, est, localDist, info.tailInfo.dist, info.tailInfo);
			double travel = target.getLocalTravelTimeEstimate(d_kb, agent, est, localDist);
			est.setTransportTravelTime(travel);
			double cost = LocalDoorCosts.getCost(d_kb, agent, true, localDist, localDist, localDist * localDist,
					queue, travel, info);
			TargetCostComparer tcc = new TargetCostComparer(target, localDist, est, cost);
			costs.add(tcc);
			// Only a strictly lower cost wins, so ties keep the first door in the room's order.
			if (best == null || cost < best.cost) {
				best = tcc;
				bestPath = local.path;
			}
		}
		// Sorted only for the debug record; the best door was already picked in the loop.
		costs.sort(Comparator.comparingDouble(t -> t.cost));
		// If no door could be scored, bestPath is still null and the agent is given a null path.
		agent.getPathFollow().setPath(bestPath);
		d_kb.getProps().setDbgObj(occ, "LOCQUICKEST_TARGETCOSTS", costs);
		d_kb.getProps().setDbgObj(occ, "LOCQUICKEST_TARGETINFO", infos);
		d_kb.getProps().setDbgObj(occ, "LOCQUICKEST_TARGETEVALS", evals);
		d_kb.getProps().setDbgObj(occ, "LOCQUICKEST_BEST", best == null ? null : best.target);
	}


	/** Which extra times a local time estimate counts. */
	public enum AdditionalTimeEstType {
		NONE, TRANSPORT_DOOR
	}

	/** The global target beyond a local target and the way from it there. */
	public static class TargetInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		public final IGlobalTarget target;
		public final DoorToGoalValue tailInfo;

		public TargetInfo(IGlobalTarget target, DoorToGoalValue tailInfo) {
			this.target = target;
			this.tailInfo = tailInfo;
		}

		/** The time from the local target to the global one: walking plus any elevator ride. */
		public double getTailTime(ElevatorModel em, Occupant occ) {
			// E.g. a 20 m tail at 1.25 m/s plus a 9 s ride gives 16 + 9 = 25 s.
			return tailInfo.dist / occ.speed + em.getTransportTime(tailInfo.transportLevel);
		}
	}

	/** An evaluation of a local target before its costs. */
	public static class TargetEval implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The estimated length of the path to the local target. */
		public final double pathLenEst;

		public TargetEval(double pathLenEst) {
			this.pathLenEst = pathLenEst;
		}
	}

	/** A scored local target. */
	public static class TargetCostComparer implements Serializable {
		private static final long serialVersionUID = 1L;

		public final ILocalTarget target;
		public final double localDist;
		public final LocalTimeEstimate localTimeEst;
		public final double cost;

		public TargetCostComparer(ILocalTarget target, double localDist, LocalTimeEstimate localTimeEst, double cost) {
			this.target = target;
			this.localDist = localDist;
			this.localTimeEst = localTimeEst;
			this.cost = cost;
		}
	}

	/** A path to a local target with the tri edges it crosses. */
	public static class LQuickPath implements Serializable {
		private static final long serialVersionUID = 1L;

		public final Path path;
		public final List<TriEdge> tris;

		public LQuickPath(Path path, List<TriEdge> tris) {
			this.path = path;
			this.tris = tris;
		}
	}
}
