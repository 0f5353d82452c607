package inferno.sim.steering;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

/** Gives the point an idle agent goes to. */
public interface ITpSource {
	/**
	 * Both the knowledge base and the agent are given, so the point may depend on either.
	 */
	TriPoint getTargetPoint(KB kb, OccAgent agent);
}
