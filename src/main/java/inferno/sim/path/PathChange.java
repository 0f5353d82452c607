package inferno.sim.path;

import inferno.data2.Tri;
import inferno.data2.WingedEdge;

/** A step of a path search: crossing an edge out of a tri. */
public class PathChange {
	/**
	 * The tri the search is in when it crosses the edge.
	 */
	public final Tri tri;
	public final WingedEdge edge;

	public PathChange(Tri tri, WingedEdge edge) {
		this.tri = tri;
		this.edge = edge;
	}
}
