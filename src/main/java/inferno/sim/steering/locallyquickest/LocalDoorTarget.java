/*
 * Treats one door edge as a local steering target. It decides whether the door can be reached by
 * an A* search over the mesh from the occupant's triangle, and it turns that search into a
 * followable path. It also estimates the queue and travel time to cross the door. Both the
 * reachability check and the path builder run the same search through getPathAStar. A door that
 * the global target treats as its own target ends the path with an exit seek. Any other door
 * extends the path one triangle past the door and hands the rest of the route to the door-to-goal
 * estimate.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.IElevator;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.ElevatorModel;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate.DoorToGoalValue;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.ISeek;
import inferno.sim.path.PartialPath;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.PathGen.AStarSuccess;
import inferno.sim.path.PathGen.IAStarResult;
import inferno.sim.path.PathGen.IPathGoal;
import inferno.sim.path.WaypointSeek;
import inferno.sim.steering.locallyquickest.LocallyQuickest.LQuickPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * A local target that is reached by crossing a door.
 */
public class LocalDoorTarget implements ILocalTarget, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The mesh edge this target crosses; equality and hashing depend only on this reference.
	 */
	public final WingedEdge door;
	/**
	 * Passed to each waypoint seek as the capping edge and to the final DoorSeek, only when
	 * building a path through an internal door.
	 */
	public final boolean isVirtual;

	public LocalDoorTarget(WingedEdge door) {
		this(door, false);
	}
	public LocalDoorTarget(WingedEdge door, boolean isVirtual) {
		this.door = door;
		this.isVirtual = isVirtual;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares doors by reference and ignores isVirtual, so a virtual target and a non-virtual
		// target for the same door are equal.
		return obj == this || (obj instanceof LocalDoorTarget && ((LocalDoorTarget) obj).door == door);
	}

	@Override
	public int hashCode() {
		// Depends only on the door, which keeps it consistent with equals.
		return 0x9243a834 ^ door.hashCode();
	}


	/**
	 * Note that this does not actually do reachability, it does not check for
	 * closed doors.
	 */
	@Override
	public Vector3d getNaiveDistanceVec(KB kb, OccAgent oa, ANode startNode) {
		// Looks up the distance field for the start node and this door, then samples it at the
		// occupant's current location.
		return (Vector3d) kb.getPathEstimates().getDistanceField(kb, startNode, door).getValue(oa.getLoc());
	}

	@Override
	public boolean isReachable(KB kb, OccAgent oa, Predicate<PathChange> avoidance,
			IGlobalTarget globalTarget, DoorToGoalValue doorToGoalDist) {
		// Any AStarSuccess counts as reachable. A null result, returned when the door is closed
		// for good, counts as unreachable, as does any other result kind.
		IPathGoal exitGoal = new PathGen.EdgeGoal(door);
		IAStarResult result = getPathAStar(kb, oa, avoidance, exitGoal);
		if (result instanceof AStarSuccess) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public LQuickPath getLocalPath(KB kb, OccAgent oa, Predicate<PathChange> avoidance, 
			IGlobalTarget globalTarget, DoorToGoalValue doorToGoalDist) {

		PathGen.IPathGoal goal = new PathGen.EdgeGoal(door);
		Mesh mesh = kb.getMesh();
		Occupant occ = oa.getOcc();
		// This is the same search as isReachable, so a null return here means the door is not
		// reachable.
		IAStarResult result = getPathAStar(kb, oa, avoidance, goal);
		if (!(result instanceof AStarSuccess)) {
			return null;
		}

		// Turns the A* result into waypoints (v1) and crossed triangle edges (v2), allowing for
		// the occupant's radius. It returns null when no path can be extracted.
		Pair<? extends List<TriPoint>, ? extends Collection<TriEdge>> pathNodesAndTris = 
				PathGen.getPath(mesh, occ.tri, occ.loc, goal, occ.geometryRadius, (AStarSuccess)result);
		if (pathNodesAndTris == null) {
			return null;
		}

		// Copied into a growable list because the internal-door branch appends one more edge past
		// the door.
		ArrayList<TriEdge> pathTris = new ArrayList<TriEdge>(pathNodesAndTris.v2);
		Path path;
		// When this door is the global target's own local target, the path stops at the door as an
		// exit. Otherwise the path must carry on through the door toward the goal.
		if (globalTarget.isLocalTarget(this)) {
			Predicate<WingedEdge> doorAvoid = getEdgeFilter(pathTris);
			path = createPathToExit(mesh, pathNodesAndTris.v1, door, occ.geometryRadius, doorAvoid);
		} else {
			DoorDir doorDir = doorToGoalDist.getDir(door);
			assert doorDir != null;
			// Appending the first edge inside the next room makes the edge list reach past the
			// door. The door filter built on the next line then includes any door on that extra
			// edge.
			TriEdge goalDoorTEdge = LocalDoorTarget.getFirstEdgeInRoom(door, doorDir);
			pathTris.add(goalDoorTEdge);
			Point3d goalCenter = goalDoorTEdge.edge.base.midpoint();
			Predicate<WingedEdge> doorAvoid = getEdgeFilter(pathTris);
			path = createPathToInternalDoor(oa, mesh, pathNodesAndTris.v1, door, doorDir, goalCenter, doorAvoid, doorToGoalDist);
		}
		pathTris.trimToSize();
		return new LQuickPath(path, pathTris);
	}

	private static Predicate<WingedEdge> getEdgeFilter(List<TriEdge> path) {
		// The capacity of 2 is only a sizing hint.
		ArrayList<ANode> doors = new ArrayList<ANode>(2); // it could once in a while have slightly more or less
		for (TriEdge edge : path) {
			if (edge.edge.isDoor())
				doors.add(edge.edge.data.node);
		}

		doors.trimToSize();
		// The filter is built from exactly the door nodes that the path's edges cross.
		return EdgeFilters.filterDoors(Filters.accept(doors));
	}

	/**
	 * Picks the triangle on the destination side for doorDir, falling back to the source side. It
	 * then returns another edge of that triangle. The first other edge is taken first and is
	 * replaced by any later non-boundary edge, so the result is the last non-boundary edge, or the
	 * first other edge if all of them are boundaries.
	 */
	public static TriEdge getFirstEdgeInRoom(WingedEdge edge, DoorDir doorDir) {
		Tri tri = edge.getDestTri(doorDir);
		if (tri == null) {
			tri = edge.getSrcTri(doorDir);
		}
		WingedEdge match = null;
		for (WingedEdgeUse use : tri.eu) {
			if (use.wedge != edge) {
				if (match == null || !use.wedge.isBoundary()) {
					match = use.wedge;
				}
			}
		}
		assert match != null;
		return new TriEdge(tri, match);
	}

	private IAStarResult getPathAStar(KB kb, OccAgent oa, Predicate<PathChange> avoidance, PathGen.IPathGoal goal) {
		Occupant occ = oa.getOcc();
		Mesh mesh = kb.getMesh();
		// The door counts as closed only when the avoidance predicate rejects the crossing from
		// the current triangle, the door is closed, and its next open time is infinite. A door
		// that will reopen later is still searched.
		boolean closed = !avoidance.test(new PathChange(occ.tri, door)) &&
				door.data.node.isClosed(kb, oa) && Double.isInfinite(door.data.node.getNextOpenTime(kb, oa));
		IAStarResult result = closed ? null :
			PathGen.getPathAStarDetailed(mesh, occ.tri, null, null, occ.loc, goal, occ.geometryRadius, Double.MAX_VALUE, avoidance);
		return result;
	}

	private static Path createPathToExit(Mesh mesh, List<TriPoint> pathToExit, 
			WingedEdge exit, double agentRadius, Predicate<WingedEdge> avoidance) {
		assert exit.isExit();
		// Duplicating a single point makes sure one WaypointSeek comes before the ExitSeek. This
		// modifies the list passed in.
		if (pathToExit.size() == 1) {
			pathToExit.add(pathToExit.get(0));
		}

		ArrayList<ISeek> seeks = new ArrayList<ISeek>(pathToExit.size());
		// Every point except the last becomes a waypoint; the last one becomes the exit point.
		for (int i = 0; i < pathToExit.size() - 1; i++) {
			TriPoint point = pathToExit.get(i);
			seeks.add(new WaypointSeek(point, avoidance));
		}
		TriPoint exitPoint = pathToExit.get(pathToExit.size() - 1);
		seeks.add(new ExitSeek(mesh, exit, exitPoint, agentRadius, avoidance));

		return new Path(seeks);
	}

	private Path createPathToInternalDoor(
			OccAgent oa, Mesh mesh, List<TriPoint> path, WingedEdge internalDoor, DoorDir internalDoorOrient, 
			Point3d goalPoint, Predicate<WingedEdge> avoidance, DoorToGoalValue doorToGoalDist) {

		// Copied, unlike in createPathToExit, so the caller's list is left unchanged.
		List<TriPoint> pathToDoor = new ArrayList<>(path);
		if (pathToDoor.size() == 1) {
			pathToDoor.add(pathToDoor.get(0));
		}

		ArrayList<ISeek> seeks = new ArrayList<>(pathToDoor.size());
		for (int i = 0; i < pathToDoor.size() - 1; i++) {
			TriPoint point = pathToDoor.get(i);
			// Virtual doors are passed on to the waypoints.
			WingedEdge exitForCapping = isVirtual ? internalDoor : null;
			seeks.add(new WaypointSeek(point, avoidance, exitForCapping));
		}

		// The last A* point is the point at the door.
		TriPoint doorPoint = pathToDoor.get(pathToDoor.size() - 1);
		double agentRadius = oa.getOcc().geometryRadius;
		// Attempt to find a truly cross-able portion of the door.
		Point3d nearPoint = Inter3D.nearestPointOnLineSeg(internalDoor.base.n1.p, internalDoor.base.n2.p, goalPoint);
		// Returns null when no crossable stretch of the door is found near nearPoint for this
		// radius. In that case the path ends with a plain waypoint instead.
		Point3d[] segments = mesh.getEdgeSegment(internalDoor, nearPoint, agentRadius);
		if (segments != null) {
			Tri destTri = internalDoor.getDestTri(internalDoorOrient);
			if (destTri == null)
				destTri = internalDoor.getAdjTri(destTri);
			assert destTri != null;
			// Keeps the same coordinates but ties the point to the triangle on the goal side of
			// the door.
			doorPoint = new TriPoint(destTri, doorPoint.p);
			// The purpose of this path is to cross a door, so use a DoorSeek, not a WaypointSeek.
			seeks.add(new DoorSeek(internalDoor, segments, doorPoint, avoidance, isVirtual));
		} else {
			seeks.add(new WaypointSeek(doorPoint, avoidance));
		}

		// The seeks cover only the way to the door. The rest of the route comes from the
		// precomputed door-to-goal path and distance.
		return new PartialPath(seeks, doorToGoalDist.path, doorToGoalDist.dist);
	}

	@Override
	public double getLocalQueueTimeEstimate(KB kb, OccAgent oa, LocalTimeEstimate timeEstimate,
			double totalDist, double afterDoorMaxWalk, DoorToGoalValue doorToGoal) {
		DoorDir doorDir = getLocalDoorDirection(doorToGoal);
		// Uses the crossing direction from the door-to-goal estimate and no upper bound on walking
		// after the door, measured at the current simulation time.
		double estimatedLocalQueueTime = timeEstimate.getQueueTime(kb, oa, door, doorDir, afterDoorMaxWalk, Double.POSITIVE_INFINITY, totalDist, kb.getCurrentSimTime());
		return estimatedLocalQueueTime;
	}

	@Override
	public double getLocalTravelTimeEstimate(KB kb, OccAgent oa, LocalTimeEstimate speedEst,
			double totalDist) {
		// Adds any wait until the door opens, plus the elevator penalty, to the walking time.
		return speedEst.getTravelTime(kb, oa, totalDist) + getClosedTime(kb, door, oa, kb.getCurrentSimTime());
	}


	private static double getClosedTime(KB kb, WingedEdge door, OccAgent oa, double currentSimTime) {
		// The node on the far side of the door from the occupant's current node.
		ANode adjNode = door != null ? door.getAdjNode(oa.getOcc().curNode) : null;
		if (adjNode != null && adjNode.getElevatorLevel() != null) {
			boolean fitsElevator = willFitInElevator(kb, door, oa, currentSimTime);
			// In the elevator case, the wait is counted even when the door is not reported closed,
			// clamped at 0. For example, an open time of 30 at a current time of 25 gives 5. If
			// the occupant won't fit, a discharge of 8 plus a pickup of 6 raises this to 19.
			double closedTime = Math.max(0, door.data.node.getNextOpenTime(kb, oa) - kb.getCurrentSimTime());
			return fitsElevator ? closedTime : getWontFitInElevatorPenalty(kb.getElevatorModel(), oa, door) + closedTime;
		} else if (door != null && door.data.node.isClosed(kb, oa)) {
			// An ordinary door adds a wait only while it is closed. An infinite next open time
			// makes the cost infinite.
			return Math.max(0, door.data.node.getNextOpenTime(kb, oa) - kb.getCurrentSimTime());
		} else {
			return 0;
		}
	}

	private static boolean willFitInElevator(KB kb, WingedEdge door, OccAgent oa, double currentSimTime) {
		// This returns true unless the door is an elevator door with an elevator level on the far
		// side.
		if (door.isElevatorDoor()) {
			// Check if we are in the elevator or outside.
			if (door.getAdjNode(oa.getOcc().curNode).getElevatorLevel() != null) {
				ElevatorModel elevatorModel = kb.getElevatorModel();
				DoorDir dir = door.getDir(door.getAdjNode(oa.getOcc().curNode));
				ANode node = door.getDestNode(dir);
				int nominalLoad = elevatorModel.findElevator(node.getElevatorLevel()).getNominalLoad();
				// A physically closed door counts the car's occupancy as zero.
				int elevOccupancy = door.data.node.isPhysicallyClosed() ? 0 : node.getCorrespondingNumOccupants();
				int queuePosition = kb.getPathEstimates().getQueue(door).getQueue(dir).getQueuePosition(oa, currentSimTime);
				if (queuePosition < 0) {
					// A negative position is decoded as -p-1, so -1 becomes 0 and -3 becomes 2.
					queuePosition = -queuePosition - 1;
				}

				int ridersThatFit = nominalLoad - elevOccupancy;
				// With a nominal load of 10 and 7 riders, 3 places are free, so positions 0 to 2
				// fit and position 3 does not.
				return queuePosition < ridersThatFit;
			}
		}
		return true;
	}

	private static double getWontFitInElevatorPenalty(ElevatorModel elevatorModel, OccAgent oa, WingedEdge door) {
		DoorDir dir = door.getDir(door.getAdjNode(oa.getOcc().curNode));
		ANode node = door.getDestNode(dir);
		// Returns no penalty when the destination node has no elevator level.
		if (node.getElevatorLevel() == null)
			return 0;
		IElevator targetElevator = elevatorModel.findElevator(node.getElevatorLevel());
		// The penalty is the total discharge time plus the total pickup time at the elevator's
		// target level.
		return node.getElevatorLevel().getDischargeTimeTot(targetElevator.getTargetLevel()) +
				node.getElevatorLevel().getPickupTimeTot(targetElevator.getTargetLevel());
	}

	@Override
	public String toString() {
		return door.data.node.name;
	}

	public DoorDir getLocalDoorDirection(DoorToGoalValue doorToGoal) {
		DoorDir internalDoorDir = doorToGoal.getDir(door);
		// A direction must exist for this door in the estimate.
		assert internalDoorDir != null;
		return internalDoorDir;
	}

}
