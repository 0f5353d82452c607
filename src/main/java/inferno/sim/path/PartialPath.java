package inferno.sim.path;

import inferno.data2.TriPoint;

import java.util.List;

/** A path to a door, with the rest of the way beyond it as estimated. */
public class PartialPath extends Path {
	private static final long serialVersionUID = 1L;

	/** The corner points from the door to the goal. */
	public final List<TriPoint> rest;
	/**
	 * Kept as given; it is not computed from rest here.
	 */
	public final double restDist;

	public PartialPath(List<ISeek> seeks, List<TriPoint> rest, double restDist) {
		super(seeks);
		this.rest = rest;
		this.restDist = restDist;
	}
}
