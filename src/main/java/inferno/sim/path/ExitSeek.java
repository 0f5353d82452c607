package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;

/** Leaving the building: the seek point is on the passable part of the exit, moved a little outside. */
public class ExitSeek implements ISeek {
	private static final long serialVersionUID = 1L;

	public final WingedEdge exit;
	private final TriPoint d_pt;
	private final Predicate<WingedEdge> d_filter;

	public ExitSeek(Mesh mesh, WingedEdge exit, TriPoint pt, double agentRadius, Predicate<WingedEdge> filter) {
		this.exit = exit;
		d_filter = filter;
		Point3d[] segment = mesh.getEdgeSegment(exit, pt.p, agentRadius);
		Point3d onExit = segment != null ? Inter3D.nearestPointOnLineSeg(segment[0], segment[1], pt.p) : exit.base.midpoint();
		d_pt = new TriPoint(exit.getAdjTri(null), DoorSeek.across(exit, onExit, exit.getAdjTri(null), -DoorSeek.CROSS_DIST));
	}

	@Override
	public TriPoint getSeekPt() {
		return d_pt;
	}

	@Override
	public Vector3d getPredictDir() {
		return null;
	}

	@Override
	public WingedEdge getDoor() {
		return exit;
	}

	@Override
	public Predicate<WingedEdge> getFilter() {
		return d_filter;
	}
}
