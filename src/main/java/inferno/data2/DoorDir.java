package inferno.data2;

/** The two ways of crossing an edge: from its first tri into its second, or back. */
public enum DoorDir {
	/**
	 * Crossing FORWARD over a boundary edge leads to no tri, so getDestTri returns null for it.
	 */
	FORWARD, BACKWARD
}
