/*
 * Marks one exit edge of the building as a global target; a local target matches it only when it
 * is a door target whose door is that same edge.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.WingedEdge;

import java.io.Serializable;

/**
 * A global target that is an exit of the building.
 */
public class ExitTarget implements IGlobalTarget, Serializable {
	private static final long serialVersionUID = 1L;

	private final WingedEdge d_exit;

	public ExitTarget(WingedEdge exit) {
		d_exit = exit;
	}

	@Override
	public boolean isLocalTarget(ILocalTarget t) {
		return t instanceof LocalDoorTarget && ((LocalDoorTarget) t).door == d_exit;
	}

	@Override
	public String toString() {
		return d_exit.data.node.name;
	}
}
