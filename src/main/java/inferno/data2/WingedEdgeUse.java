package inferno.data2;

import java.io.Serializable;

/** One tri's use of a winged edge. */
public class WingedEdgeUse implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Each tri beside the edge has its own use of the same wedge.
	 */
	public final WingedEdge wedge;

	public WingedEdgeUse(WingedEdge wedge) {
		this.wedge = wedge;
	}
}
