package inferno.data2;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/** When a closed door opens for an agent. */
public interface ITimeEstimate extends Serializable {
	double getOpenTime(KB kb, OccAgent oa);

	/** Opens at a given time. */
	public static class Specific implements ITimeEstimate {
		private static final long serialVersionUID = 1L;
		private final double d_t;

		public Specific(double t) {
			d_t = t;
		}

		@Override
		public double getOpenTime(KB kb, OccAgent oa) {
			return d_t;
		}
	}

	/** Opens a fixed time after a base estimate; never, without a base. */
	public static class FutureFixed implements ITimeEstimate {
		private static final long serialVersionUID = 1L;
		private final ITimeEstimate d_base;
		private final double d_dt;

		public FutureFixed(ITimeEstimate base, double dt) {
			d_base = base;
			d_dt = dt;
		}

		@Override
		public double getOpenTime(KB kb, OccAgent oa) {
			// Example: a base of 12 with dt 3 opens at 15. A null base never opens.
			return d_base == null ? Double.POSITIVE_INFINITY : d_base.getOpenTime(kb, oa) + d_dt;
		}
	}

	/**
	 * Open now for an agent whose place in the queue into the node is below the room left in it,
	 * closed with no known reopening for the others.
	 */
	public static class VariableOccSize implements ITimeEstimate {
		private static final long serialVersionUID = 1L;
		private final ANode d_node;
		private final int d_occSize;
		private final DoorQueue d_queue;

		public VariableOccSize(ANode node, int occSize, DoorQueue queue) {
			d_node = node;
			d_occSize = occSize;
			d_queue = queue;
		}

		@Override
		public double getOpenTime(KB kb, OccAgent oa) {
			int pos = d_queue.getQueuePosition(kb, oa, d_node);
			// A negative value means the agent is not in the queue; it is mapped to its insertion
			// point. Example: -3 becomes 2.
			if (pos < 0) {
				pos = -pos - 1;
			}
			// With occSize 8 and 5 inside, places 0 to 2 open now. A full or overfull node opens
			// for no one.
			return pos < d_occSize - d_node.getNumOccupants() ? kb.getCurrentSimTime() : Double.POSITIVE_INFINITY;
		}
	}
}
