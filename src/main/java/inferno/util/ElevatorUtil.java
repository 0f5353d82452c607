package inferno.util;

import inferno.data2.ANode;
import inferno.data2.ElevatorLevel;
import inferno.data2.ITimeEstimate;
import inferno.data2.WingedEdge;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * Static helpers for elevator levels: door closing for pickup, the offset between two nodes, and a
 * default time estimate.
 */
public class ElevatorUtil {

	/**
	 * Every door edge of the pickup node gets its own closing estimate, sized by occSize and built
	 * on that edge's own door queue.
	 */
	public static void processLevelForPickup(ElevatorLevel level, int occSize) {
		for (WingedEdge e : level.pickupNode.getDoorEdges()) {
			ITimeEstimate.VariableOccSize time = new ITimeEstimate.VariableOccSize(level.pickupNode, occSize, e.getDoorQueue());
			e.data.node.setClosed(time);
		}
	}

	public static Vector3d getTeleportVector(ANode src, ANode dst) {
		AABox fromBounds = src.getGeometryBounds();
		AABox toBounds = dst.getGeometryBounds();

		// offset between the minimum corners of the two nodes' bounds
		Vector3d teleportVec = new Vector3d(toBounds.getMin());
		// The result is dst minimum minus src minimum, so adding it to a point in src moves it to
		// the same relative spot in dst. For example, mins (0,0,0) and (0,0,3) give (0,0,3).
		teleportVec.sub(fromBounds.getMin());
		return teleportVec;
	}

	/**
	 * Estimates the time as the first available time of the source level plus
	 * the total pickup time to the target level.
	 */
	public static ITimeEstimate getDefaultTimeEstimate(
			ElevatorLevel srcLevel, ElevatorLevel tgtLevel) {
		// input queue
		ITimeEstimate.Specific queueTime = new ITimeEstimate.Specific(
				srcLevel.tFirstAvailable);
		// input time <- queue time plus the total pickup time to the target level
		ITimeEstimate.FutureFixed inputTime = new ITimeEstimate.FutureFixed(queueTime, srcLevel.getPickupTimeTot(tgtLevel));

		// Only the source level's first available time and the pickup total to tgtLevel are used;
		// tgtLevel's own state plays no part.
		return inputTime;
	}

}
