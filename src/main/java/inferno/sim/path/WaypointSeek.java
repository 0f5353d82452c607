/*
 * Holds one corner point of a path and the door filter that applies while seeking it, plus an
 * optional edge given at construction. getPredictDir and getDoor always return null, so only the
 * point and the filter come from this seek.
 */
package inferno.sim.path;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/** A corner point of a path. */
public class WaypointSeek implements ISeek {
	private static final long serialVersionUID = 1L;

	private final TriPoint d_pt;
	private final Predicate<WingedEdge> d_filter;
	/** The virtual door this waypoint leads to, else null. */
	public final WingedEdge exitForCapping;

	public WaypointSeek(TriPoint pt, Predicate<WingedEdge> filter) {
		// Without a third argument, exitForCapping is null.
		this(pt, filter, null);
	}

	public WaypointSeek(TriPoint pt, Predicate<WingedEdge> filter, WingedEdge exitForCapping) {
		d_pt = pt;
		d_filter = filter;
		this.exitForCapping = exitForCapping;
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
		return null;
	}

	@Override
	public Predicate<WingedEdge> getFilter() {
		return d_filter;
	}
}
