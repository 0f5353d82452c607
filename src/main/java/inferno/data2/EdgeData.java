package inferno.data2;

import java.io.Serializable;

/** What an edge carries beside its geometry: the door node when the edge is a door. */
public class EdgeData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A null node means the edge is not a door; WingedEdge.isDoor checks this.
	 */
	public final ANode node;

	public EdgeData(ANode node) {
		this.node = node;
	}
}
