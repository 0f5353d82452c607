package inferno.sim.steering.inverse;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

/** Steering helpers. */
public class InvSteerUtil {
	private InvSteerUtil() {
	}

	public static SteerMeta getSteerMeta(OccAgent agent) {
		// Each call returns a new SteerMeta.
		return new SteerMeta(agent);
	}

	/** How an agent ranks against others when steering. */
	public static class SteerMeta implements Serializable {
		private static final long serialVersionUID = 1L;

		/** Accepts the agents whose priority is above the agent's. */
		public final Predicate<OccAgent> raisedPriorityFilter;

		public SteerMeta(OccAgent agent) {
			// The cast makes the lambda Serializable, as SteerMeta is. Both priorities are read at
			// each test, so later changes of priority count.
			raisedPriorityFilter = (Predicate<OccAgent> & Serializable) o -> o.getOcc().priority
					.compareTo(agent.getOcc().priority) > 0;
		}
	}
}
