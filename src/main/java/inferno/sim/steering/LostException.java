package inferno.sim.steering;

/** Thrown when an agent has no path to follow. */
public class LostException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Seek builds the message from the agent's name.
	 */
	public LostException(String message) {
		super(message);
	}
}
