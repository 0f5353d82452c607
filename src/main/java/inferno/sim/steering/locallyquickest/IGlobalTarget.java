package inferno.sim.steering.locallyquickest;

/**
 * Where an agent finally heads for, e.g. an exit, reached through a local target.
 */
public interface IGlobalTarget {
	/** Whether the local target is this global target itself. */
	boolean isLocalTarget(ILocalTarget t);
}
