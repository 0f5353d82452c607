package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

/** Predicates over edges. */
public class EdgeFilters {

	/** Plain edges pass; doors pass when their node passes. */
	public static Predicate<WingedEdge> filterDoors(Predicate<ANode> doors) {
		// Edges that are not doors always pass; a door is judged by its node.
		return e -> !e.isDoor() || doors.test(e.data.node);
	}
}
