package inferno.sim;

import inferno.data2.Occupant;

/** An agent that drives; with a free pass, others make way for it. */
public class VehicleAgent extends OccAgent {
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction.
	 */
	private final boolean d_freePass;

	public VehicleAgent(Occupant occ, boolean freePass) {
		super(occ);
		d_freePass = freePass;
	}

	public boolean getFreePass() {
		return d_freePass;
	}
}
