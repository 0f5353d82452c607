package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.ElevatorLevel;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Pair;

/** Estimates over the building for planning: door queues, distances to doors and door-to-goal values. */
public class Estimate implements Serializable {
	private static final long serialVersionUID = 1L;

	private final KB d_kb;

	public Estimate(KB kb) {
		d_kb = kb;
	}

	/** The door's queue, refilled from the active agents whose path's next door it is. */
	public DoorQueueEstimate getQueue(WingedEdge door) {
		// Parallel lists, index for index, as refill expects.
		List<OccAgent> agents = new ArrayList<>();
		List<DoorDir> dirs = new ArrayList<>();
		List<Double> dists = new ArrayList<>();
		for (OccAgent a : d_kb.getActiveAgents()) {
			// Doors are compared by identity.
			if (nextDoor(a.getPathFollow()) == door) {
				agents.add(a);
				// The direction is towards the node beyond the door from the agent's current node.
				dirs.add(door.getDir(door.getAdjNode(a.getOcc().curNode)));
				dists.add(distToDoor(a, door));
			}
		}
		// The door's queue must be a DoorQueueEstimate, or the cast throws.
		DoorQueueEstimate queue = (DoorQueueEstimate) door.getDoorQueue();
		queue.refill(agents, dirs, dists);
		return queue;
	}

	/** The first door at or after the current seek of the path, else null. */
	public static WingedEdge nextDoor(PathFollow pf) {
		if (pf == null || pf.getSeek() == null) {
			return null;
		}
		List<ISeek> seeks = pf.getPath().seeks;
		// The current seek must be in the path; indexOf compares with equals.
		for (int i = seeks.indexOf(pf.getSeek()); i < seeks.size(); i++) {
			if (seeks.get(i).getDoor() != null) {
				return seeks.get(i).getDoor();
			}
		}
		return null;
	}

	public static double distToDoor(OccAgent a, WingedEdge door) {
		Point3d p = a.getPos();
		// Distance to the door segment, not to its infinite line.
		return p.distance(Inter3D.nearestPointOnLineSeg(door.base.n1.p, door.base.n2.p, p));
	}

	/** The straight way from a point of the node to the door, walls not heeded. */
	public DistanceField getDistanceField(KB kb, ANode node, WingedEdge door) {
		return new DistanceField(door);
	}

	/**
	 * The rest of the way from a door out of a room to a goal edge, or null when there is none;
	 * a door that is the goal itself gives no way to go.
	 */
	public DoorToGoalValue getDoorToGoal(ANode from, WingedEdge door, WingedEdge goal, double radius,
			Predicate<PathChange> avoidance) {
		// Insertion order keeps the start door first.
		Map<WingedEdge, DoorDir> dirs = new LinkedHashMap<>();
		dirs.put(door, door.getDir(door.getAdjNode(from)));
		if (door == goal) {
			// The door is the goal: zero distance, no points and no elevator.
			return new DoorToGoalValue(0, Collections.emptyList(), dirs, null);
		}
		// The search starts at the door's midpoint in the tri beyond it.
		Tri start = door.getAdjTri(door.getTri(from));
		Point3d startPt = door.base.midpoint();
		PathGen.EdgeGoal edgeGoal = new PathGen.EdgeGoal(goal);
		PathGen.IAStarResult result = PathGen.getPathAStarDetailed(d_kb.getMesh(), start, null, null, startPt, edgeGoal,
				radius, Double.MAX_VALUE, avoidance);
		if (!(result instanceof PathGen.AStarSuccess)) {
			return null;
		}
		PathGen.AStarSuccess success = (PathGen.AStarSuccess) result;
		Pair<List<TriPoint>, List<TriEdge>> path = PathGen.getPath(d_kb.getMesh(), start, startPt, edgeGoal, radius, success);
		for (TriEdge te : path.v2) {
			if (te.edge.isDoor()) {
				// The first direction found for a door is kept, including the start door's.
				dirs.putIfAbsent(te.edge, te.edge.getDir(te.edge.getAdjNode(te.tri.node)));
			}
		}
		ElevatorLevel transportLevel = null;
		// conns[i] leaves tris[i], so this is the level ridden from. With several rides, the last
		// one is kept.
		for (int i = 0; i < success.conns.size(); i++) {
			if (success.conns.get(i).transport) {
				transportLevel = success.tris.get(i).node.getElevatorLevel();
			}
		}
		// The cost counts only walking, since rides are free.
		return new DoorToGoalValue(success.cost, path.v1, dirs, transportLevel);
	}

	/** Gives, for a point, the vector to the nearest point of a door. */
	public static class DistanceField implements Serializable {
		private static final long serialVersionUID = 1L;

		private final WingedEdge d_door;

		DistanceField(WingedEdge door) {
			d_door = door;
		}

		public Tuple3d getValue(TriPoint tp) {
			Vector3d v = new Vector3d(Inter3D.nearestPointOnLineSeg(d_door.base.n1.p, d_door.base.n2.p, tp.p));
			v.sub(tp.p);
			return v;
		}
	}

	/** The rest of the way from a door to a goal. */
	public static class DoorToGoalValue implements Serializable {
		private static final long serialVersionUID = 1L;

		/** Length of the way, on foot. */
		public final double dist;
		/** Its corner points. */
		public final List<TriPoint> path;
		/** The elevator level the way rides from, else null. */
		public final ElevatorLevel transportLevel;
		private final Map<WingedEdge, DoorDir> d_dirs;

		public DoorToGoalValue(double dist, List<TriPoint> path, Map<WingedEdge, DoorDir> dirs, ElevatorLevel transportLevel) {
			this.dist = dist;
			this.path = path;
			this.transportLevel = transportLevel;
			d_dirs = dirs;
		}

		/** How the way crosses a door it uses, else null. */
		public DoorDir getDir(WingedEdge door) {
			return d_dirs.get(door);
		}
	}
}
