/*
 * Builds the seek point for leaving through an exit edge. The point lies on the part of the exit
 * the agent's radius fits through, nearest the agent. It is then pushed CROSS_DIST outward, away
 * from the tri beside the exit. getDoor reports the exit, so path code treats it like a door.
 */
package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter3D;

/** Leaving the building: the seek point is on the passable part of the exit, moved a little outside. */
public class ExitSeek extends WaypointSeek {
	private static final long serialVersionUID = 1L;

	public final WingedEdge exit;

	public ExitSeek(Mesh mesh, WingedEdge exit, TriPoint pt, double agentRadius, Predicate<WingedEdge> filter) {
		super(new TriPoint(exit.getAdjTri(null), outside(mesh, exit, pt.p, agentRadius)), filter);
		this.exit = exit;
	}

	private static Point3d outside(Mesh mesh, WingedEdge exit, Point3d p, double agentRadius) {
		Point3d[] segment = mesh.getEdgeSegment(exit, p, agentRadius);
		// With no passable segment, the exit's midpoint is used instead.
		Point3d onExit = segment != null ? Inter3D.nearestPointOnLineSeg(segment[0], segment[1], p) : exit.base.midpoint();
		// The negative distance moves the point away from the adjacent tri, so it ends up outside.
		return DoorSeek.across(exit, onExit, exit.getAdjTri(null), -DoorSeek.CROSS_DIST);
	}

	@Override
	public WingedEdge getDoor() {
		return exit;
	}
}
