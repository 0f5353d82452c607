package inferno.sim;

import inferno.data2.Occupant;

import java.io.Serializable;
import java.util.function.ToDoubleFunction;

/** Statistics over the occupants of a run. */
public class OccStats implements Serializable {
	private static final long serialVersionUID = 1L;

	/** An average over the occupants that have the value. */
	public static class Stats implements Serializable {
		private static final long serialVersionUID = 1L;

		public final double avg;
		public final int count;

		Stats(double avg, int count) {
			this.avg = avg;
			this.count = count;
		}
	}

	public Stats getSlowTimeMcStats(KB kb) {
		return stats(kb, o -> o.slowTimeMaxCont);
	}

	public Stats getSlowTimeTotalStats(KB kb) {
		return stats(kb, o -> o.slowTimeTotal);
	}

	/** Over the occupants that have left. */
	public Stats getExitTimeStats(KB kb) {
		return stats(kb, o -> o.exitTime);
	}

	private static Stats stats(KB kb, ToDoubleFunction<Occupant> value) {
		double sum = 0;
		int count = 0;
		// Includes agents that have left.
		for (OccAgent a : kb.getAllAgentsEver()) {
			double v = value.applyAsDouble(a.getOcc());
			// NaN counts as having no value and is neither summed nor counted.
			if (!Double.isNaN(v)) {
				sum += v;
				count++;
			}
		}
		// With no values the average is 0 and the count 0.
		return new Stats(count == 0 ? 0 : sum / count, count);
	}
}
