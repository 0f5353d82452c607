package inferno.data2;

/** Steering priority of an occupant, lowest first. */
public enum OccPriority {
	LOW, NORMAL, HIGH;

	/** The next lower priority; the lowest stays. */
	public static OccPriority lower(OccPriority p) {
		// Depends on the declaration order LOW, NORMAL, HIGH. Clamping keeps LOW at LOW.
		return values()[Math.max(0, p.ordinal() - 1)];
	}
}
