package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * A node of the building: a room, made of its tris, or a door, named by the data of its edges. A
 * door is closed for an agent while its time estimate says it opens later than now.
 */
public class ANode implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public final List<Tri> tris = new ArrayList<>();

	private ElevatorLevel d_elevatorLevel;
	private final Set<OccAgent> d_usage = new LinkedHashSet<>();
	private final Set<OccAgent> d_entering = new LinkedHashSet<>();
	private int d_exitedVia;
	/**
	 * Negative infinity until the first agent enters.
	 */
	private double d_tLastEntered = Double.NEGATIVE_INFINITY;
	/**
	 * No limit until setMaxOccupants is called.
	 */
	private int d_maxOccupants = Integer.MAX_VALUE;
	private boolean d_countEntering;
	private Double d_radiusModifier;
	private ITimeEstimate d_closed;
	private Vector3d d_animOffset = new Vector3d();
	private double d_animRot;

	public ANode(String name) {
		this.name = name;
	}

	public AABox getGeometryBounds() {
		// The bounds start inverted so the first vertex sets both corners. A node with no tris
		// returns a box whose min is above its max.
		Point3d min = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		Point3d max = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		for (Tri t : tris) {
			for (Vert v : t.v) {
				min.set(Math.min(min.x, v.p.x), Math.min(min.y, v.p.y), Math.min(min.z, v.p.z));
				max.set(Math.max(max.x, v.p.x), Math.max(max.y, v.p.y), Math.max(max.z, v.p.z));
			}
		}
		return new AABox(min, max);
	}

	public double getArea() {
		return tris.stream().mapToDouble(Tri::getArea).sum();
	}

	/** The doors of this room, exits included. */
	public Collection<WingedEdge> getDoorEdges() {
		// An edge used by two tris of this room appears once, in tri order.
		Set<WingedEdge> doors = new LinkedHashSet<>();
		for (Tri t : tris) {
			for (WingedEdgeUse use : t.eu) {
				if (use.wedge.isDoor()) {
					doors.add(use.wedge);
				}
			}
		}
		return doors;
	}

	public Collection<WingedEdge> getDoorsOutOfRoom() {
		return getDoorEdges();
	}

	/** The level whose pickup node this is, else null. */
	public ElevatorLevel getElevatorLevel() {
		return d_elevatorLevel;
	}

	void setElevatorLevel(ElevatorLevel level) {
		d_elevatorLevel = level;
	}

	/** The agents in this node, in the order they entered. */
	public Collection<OccAgent> getCurrentUsage() {
		return d_usage;
	}

	public int getNumOccupants() {
		return d_usage.size();
	}

	/** The occupants of this node, which is one car deck. */
	public int getCorrespondingNumOccupants() {
		return getNumOccupants();
	}

	/** How many agents left the building from this node. */
	public int getExitedVia() {
		return d_exitedVia;
	}

	public double getTimeLastPersonEntered() {
		return d_tLastEntered;
	}

	/** Agents that have crossed onto one of this node's doors towards it and are not inside yet. */
	public Set<OccAgent> getEnteringAgents() {
		return d_entering;
	}

	public void enter(OccAgent agent, double time) {
		// The agent leaves the entering set before it joins the occupants, so hasRoomForOneMore
		// never counts it twice.
		d_entering.remove(agent);
		d_usage.add(agent);
		d_tLastEntered = time;
	}

	public void leave(OccAgent agent, boolean exited) {
		d_usage.remove(agent);
		if (exited) {
			d_exitedVia++;
		}
	}

	/** With countEntering set, agents that are entering count against the limit too. */
	public void setMaxOccupants(int maxOccupants, boolean countEntering) {
		d_maxOccupants = maxOccupants;
		d_countEntering = countEntering;
	}

	public boolean hasRoomForOneMore(KB kb) {
		// With a limit of 10, 8 inside and 2 entering: counting entering agents, 10 < 10 is false
		// and there is no room. Without counting them, 8 < 10 is true.
		return getNumOccupants() + (d_countEntering ? d_entering.size() : 0) < d_maxOccupants;
	}

	/** Scales the radius of the agents in this node (null: unscaled). */
	public void setRadiusModifier(Double radiusModifier) {
		d_radiusModifier = radiusModifier;
	}

	public double getRadiusModifier() {
		// Null means unscaled, so the result is 1.0.
		return d_radiusModifier != null ? d_radiusModifier : 1.0;
	}

	/** Closes this door until the estimate's open time; null opens it. */
	public void setClosed(ITimeEstimate closed) {
		d_closed = closed;
	}

	/** Sets the estimate on each door of this room. */
	public void setDoorsClosed(ITimeEstimate closed) {
		for (WingedEdge e : getDoorEdges()) {
			// This sets the estimate on the door node of each door edge. This room's own estimate
			// is left as it is.
			e.data.node.setClosed(closed);
		}
	}

	public boolean isClosed(KB kb, OccAgent oa) {
		// Closed only while the open time is strictly later than now. An open time equal to now
		// counts as open.
		return d_closed != null && d_closed.getOpenTime(kb, oa) > kb.getCurrentSimTime();
	}

	/** When this door opens for the agent: +inf when no reopening is known, now or earlier when open. */
	public double getNextOpenTime(KB kb, OccAgent oa) {
		// Null means open now.
		return d_closed == null ? kb.getCurrentSimTime() : d_closed.getOpenTime(kb, oa);
	}

	/** True while a fixed closed estimate is set: an elevator door whose car is elsewhere. */
	public boolean isPhysicallyClosed() {
		// VariableOccSize depends on each agent's place in the queue, so it does not count as a
		// fixed closure.
		return d_closed != null && !(d_closed instanceof ITimeEstimate.VariableOccSize);
	}

	public Vector3d getAnimOffset() {
		return d_animOffset;
	}

	public double getAnimRot() {
		return d_animRot;
	}

	public void setAnimationXform(Vector3d offset, double rot) {
		// The offset is copied, so later changes to the caller's vector do not move the node.
		d_animOffset = new Vector3d(offset);
		d_animRot = rot;
	}

	@Override
	public String toString() {
		return name;
	}
}
