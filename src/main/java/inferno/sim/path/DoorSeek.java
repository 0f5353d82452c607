package inferno.sim.path;

import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;

/**
 * Crossing a door: the seek point is on the passable part of the door, moved a little into the
 * room beyond so that the agent walks through.
 */
public class DoorSeek extends WaypointSeek {
	private static final long serialVersionUID = 1L;

	/** How far past an edge a crossing seek point lies (m). */
	public static final double CROSS_DIST = 0.5;

	public final WingedEdge door;
	public final boolean isVirtual;

	public DoorSeek(WingedEdge door, Point3d[] segment, TriPoint pt, Predicate<WingedEdge> filter, boolean isVirtual) {
		// The point on the segment nearest pt is moved CROSS_DIST towards the side of pt's tri.
		super(new TriPoint(pt.tri, across(door, Inter3D.nearestPointOnLineSeg(segment[0], segment[1], pt.p), pt.tri, CROSS_DIST)),
				filter);
		this.door = door;
		this.isVirtual = isVirtual;
	}

	/** p moved by dist along the edge's normal, towards the side of tri t (away from it when dist < 0). */
	static Point3d across(WingedEdge e, Point3d p, Tri t, double dist) {
		// The edge direction turned 90 degrees in the xy plane; z is ignored. The edge (0,0) to
		// (0,3) gives (-3, 0, 0), normalised to (-1, 0, 0).
		Vector3d n = new Vector3d(-(e.base.n2.p.y - e.base.n1.p.y), e.base.n2.p.x - e.base.n1.p.x, 0);
		n.normalize();
		Vector3d toTri = new Vector3d(t.getCentroid());
		toTri.sub(e.base.midpoint());
		// Flips the normal so that a positive dist points to t's centroid. With that edge and a
		// centroid at x = 1, the normal becomes (1, 0, 0), and dist 0.5 moves p by (0.5, 0, 0).
		n.scale(n.dot(toTri) < 0 ? -dist : dist);
		Point3d q = new Point3d(p);
		q.add(n);
		return q;
	}

	@Override
	public WingedEdge getDoor() {
		return door;
	}
}
