package inferno.sim.steering.locallyquickest;

import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.locallyquickest.LocallyQuickest.AdditionalTimeEstType;

import java.io.Serializable;

import thunderheadeng.util.Pair;

/**
 * The local time estimates of one scored target: the time queueing at its door and the time
 * walking to it, plain and with the time its door stays closed.
 */
public class LocalTimeEstimate implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Persons per metre of door width per second. */
	private static final double SPECIFIC_FLOW = 1.33;

	private double d_queueTime;
	private double d_travelTime;
	private double d_transportTravelTime;

	/**
	 * The time the agents ahead of oa in the door's queue that way take to pass the door, at
	 * most maxTime; recorded.
	 */
	public double getQueueTime(KB kb, OccAgent oa, WingedEdge door, DoorDir dir, double afterDoorMaxWalk,
			double maxTime, double dist, double time) {
		int pos = kb.getPathEstimates().getQueue(door).getQueue(dir).getQueuePosition(oa, time);
		// A negative position -(n + 1) is taken as n agents ahead, like a binary-search insertion
		// point; e.g. -3 gives 2 ahead.
		int ahead = pos < 0 ? -pos - 1 : pos;
		// The door width is the length of its base edge. A 1.5 m door passes about 2 persons per
		// second, so 4 ahead wait about 2 s.
		double flow = door.base.n1.p.distance(door.base.n2.p) * SPECIFIC_FLOW;
		// Capped at maxTime, which also bounds the infinite value from a zero-width door with
		// agents ahead.
		d_queueTime = Math.min(ahead / flow, maxTime);
		return d_queueTime;
	}

	/** The time to walk dist at the occupant's speed; recorded. */
	public double getTravelTime(KB kb, OccAgent oa, double dist) {
		d_travelTime = dist / oa.getOcc().speed;
		// The transport time defaults to the plain walking time until setTransportTravelTime
		// overrides it.
		d_transportTravelTime = d_travelTime;
		return d_travelTime;
	}

	/** Records the travel time including the time the target's door stays closed. */
	public void setTransportTravelTime(double time) {
		d_transportTravelTime = time;
	}

	/** The recorded (queue, travel) times. */
	public Pair<Double, Double> getLocalTimeEstimate(AdditionalTimeEstType type) {
		// Only TRANSPORT_DOOR reads the transport time; NONE reads the plain travel time.
		return new Pair<>(d_queueTime, type == AdditionalTimeEstType.TRANSPORT_DOOR ? d_transportTravelTime : d_travelTime);
	}

	/** Queueing and walking overlap, so the larger of the two. */
	public double getTotalTimeEst(AdditionalTimeEstType type) {
		Pair<Double, Double> est = getLocalTimeEstimate(type);
		return Math.max(est.v1, est.v2);
	}
}
