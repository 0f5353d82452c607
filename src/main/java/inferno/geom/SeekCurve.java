package inferno.geom;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

/** What an agent seeks now: the points ahead, the wall it slides along and the edges it may cross. */
public class SeekCurve implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The seek points ahead, nearest first. */
	public List<TriPoint> curve;
	/** The wall being slid along, may be null. */
	public WingedEdge wallSlider;
	/** Edges the agent may cross now. */
	public Predicate<WingedEdge> transientPathFilter;

	public SeekCurve(List<TriPoint> curve, WingedEdge wallSlider, Predicate<WingedEdge> transientPathFilter) {
		this.curve = curve;
		this.wallSlider = wallSlider;
		this.transientPathFilter = transientPathFilter;
	}
}
