package inferno.data2;

import java.io.Serializable;

/** An edge together with a tri that has it. */
public class TriEdge implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Nothing here checks that the tri uses the edge.
	 */
	public final Tri tri;
	public final WingedEdge edge;

	public TriEdge(Tri tri, WingedEdge edge) {
		this.tri = tri;
		this.edge = edge;
	}
}
