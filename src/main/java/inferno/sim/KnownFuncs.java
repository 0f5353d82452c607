package inferno.sim;

/**
 * Closed-form quantities used by the simulation.
 */
public final class KnownFuncs {
	private KnownFuncs() {
	}

	/** @return how many persons fit in the area at the given density (persons per unit area), rounded down */
	public static int maxPersons(double area, double density) {
		// For example, area 12 at density 1.9 gives 22.8, which rounds down to 22.
		return (int) Math.floor(area * density);
	}
}
