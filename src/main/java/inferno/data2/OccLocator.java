package inferno.data2;

import inferno.sim.OccAgent;

import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.ITest;

/** Tests for finding agents near an agent. */
public class OccLocator {

	/** Accepts a box within r of the agent in plan, and within r of its height. */
	public static ITest testCyl(OccAgent agent, double r) {
		Point3d c = agent.getPos();
		return box -> {
			Point3d min = box.getMin(), max = box.getVerts()[7];
			// The plan distance from the agent to the box is 0 when the agent is inside the box in
			// plan.
			double dx = Math.max(0, Math.max(min.x - c.x, c.x - max.x));
			double dy = Math.max(0, Math.max(min.y - c.y, c.y - max.y));
			// Vertically, the box's z range only has to overlap the range from z - r to z + r.
			return dx * dx + dy * dy <= r * r && min.z <= c.z + r && max.z >= c.z - r;
		};
	}

	/** The predicate, rejecting the given agent. */
	public static Predicate<OccAgent> exclude(OccAgent agent, Predicate<OccAgent> filter) {
		// The agent is compared by reference.
		return o -> o != agent && filter.test(o);
	}
}
