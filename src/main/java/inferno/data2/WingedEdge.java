package inferno.data2;

import inferno.sim.DoorQueue;
import inferno.sim.path.DoorQueueEstimate;

import java.io.Serializable;

/**
 * An edge of the mesh with the one or two tris beside it. Crossing FORWARD goes from the first tri
 * into the second. An edge whose data names a node is a door; a door with one tri is an exit.
 */
public class WingedEdge implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Edge base;
	public EdgeData data;
	private final Tri d_tri1;
	/**
	 * Null for a boundary edge. Mesh sets it once, when the second tri is found.
	 */
	private Tri d_tri2;
	private DoorQueueEstimate d_queue;

	public WingedEdge(Edge base, Tri tri1) {
		this.base = base;
		this.d_tri1 = tri1;
	}

	void setTri2(Tri tri2) {
		d_tri2 = tri2;
	}

	public ANode getNode1() {
		return d_tri1.node;
	}

	public ANode getNode2() {
		return d_tri2 != null ? d_tri2.node : null;
	}

	public Tri getTri(ANode node) {
		if (d_tri1.node == node) {
			return d_tri1;
		}
		// Null when the node is on neither side.
		return d_tri2 != null && d_tri2.node == node ? d_tri2 : null;
	}

	/** The tri across this edge from t; with null, the first tri. */
	public Tri getAdjTri(Tri t) {
		if (t == null) {
			return d_tri1;
		}
		// A tri that is not on this edge gets the first tri back.
		return t == d_tri1 ? d_tri2 : d_tri1;
	}

	public ANode getAdjNode(ANode node) {
		// A node on neither side gets node1. On a boundary edge, passing node1 returns null.
		return node == getNode1() ? getNode2() : getNode1();
	}

	/** The direction that crosses into the given node (null: out of the building). */
	public DoorDir getDir(ANode to) {
		// On a boundary edge, null matches getNode2, so leaving the building is FORWARD. Any node
		// other than node2 gives BACKWARD.
		return to == getNode2() ? DoorDir.FORWARD : DoorDir.BACKWARD;
	}

	public Tri getDestTri(DoorDir dir) {
		return dir == DoorDir.FORWARD ? d_tri2 : d_tri1;
	}

	public Tri getSrcTri(DoorDir dir) {
		return dir == DoorDir.FORWARD ? d_tri1 : d_tri2;
	}

	public ANode getDestNode(DoorDir dir) {
		Tri t = getDestTri(dir);
		return t != null ? t.node : null;
	}

	public boolean isDoor() {
		return data != null && data.node != null;
	}

	public boolean isExit() {
		return isDoor() && isBoundary();
	}

	public boolean isBoundary() {
		return d_tri2 == null;
	}

	public boolean isElevatorDoor() {
		return isDoor() && (getNode1().getElevatorLevel() != null
				|| (getNode2() != null && getNode2().getElevatorLevel() != null));
	}

	public DoorQueue getDoorQueue() {
		// Built on first use, then kept for this edge.
		if (d_queue == null) {
			d_queue = new DoorQueueEstimate(this);
		}
		return d_queue;
	}
}
