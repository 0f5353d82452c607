package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** An occupant in the simulation: its data, its path and how it steers. */
public class OccAgent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Occupant d_occ;
	private PathFollow d_pathFollow;
	private ISteeringBehavior d_behavior;
	private double d_slowTimeCont;

	public OccAgent(Occupant occ) {
		d_occ = occ;
	}

	public Occupant getOcc() {
		return d_occ;
	}

	public String getName() {
		return d_occ.name;
	}

	public Point3d getPos() {
		return d_occ.loc;
	}

	public Vector3d getVel() {
		return d_occ.vel;
	}

	public TriPoint getLoc() {
		return new TriPoint(d_occ.tri, d_occ.loc);
	}

	/** The direction of its velocity, or of its current seek point when standing. */
	public Vector3d getDirFacing() {
		Vector3d dir = new Vector3d(d_occ.vel);
		// When standing, it faces its seek point instead.
		if (dir.length() < 1e-9 && d_pathFollow != null && d_pathFollow.getSeek() != null) {
			dir.sub(d_pathFollow.getSeek().getSeekPt().p, d_occ.loc);
		}
		if (dir.length() < 1e-9) {
			// Falls back to +x when there is neither a velocity nor a seek point.
			return new Vector3d(1, 0, 0);
		}
		dir.normalize();
		return dir;
	}

	public IAgentBodyShape getShape() {
		return disc(d_occ.geometryRadius);
	}

	/** Its disc for collisions with the building, scaled by the radius modifier of its node. */
	public IAgentBodyShape getGeomCollisionShape(KB kb, boolean lowPriority, boolean reserve) {
		// With no node (before entering or after leaving) the radius is not scaled.
		return disc(d_occ.geometryRadius * (d_occ.curNode != null ? d_occ.curNode.getRadiusModifier() : 1.0));
	}

	private IAgentBodyShape disc(double radius) {
		return new IAgentBodyShape() {
			@Override
			public Point3d getCenter() {
				// Read on each call, so the shape follows the occupant.
				return d_occ.loc;
			}

			@Override
			public double getRadius() {
				return radius;
			}
		};
	}

	public double calcNextUpdate(KB kb, double dt) {
		return kb.getCurrentSimTime() + dt;
	}

	public PathFollow getPathFollow() {
		return d_pathFollow;
	}

	public void setPathFollow(PathFollow pathFollow) {
		d_pathFollow = pathFollow;
	}

	public ISteeringBehavior getBehavior() {
		return d_behavior;
	}

	public void setBehavior(ISteeringBehavior behavior) {
		d_behavior = behavior;
	}

	/**
	 * Leaves its node and enters the given one at the given time. With no node to go to, it leaves
	 * the building through the door, counted as an exit of the node it left.
	 */
	public void moveToNode(KB kb, WingedEdge door, ANode to, double time) {
		ANode from = d_occ.curNode;
		if (from != null) {
			// True tells the node the agent is leaving the building.
			from.leave(this, to == null);
		}
		d_occ.curNode = to;
		if (to != null) {
			to.enter(this, time);
		} else {
			// It keeps its occupant data, but it is dropped from the active agents.
			d_occ.exitTime = time;
			d_occ.vel = new Vector3d();
			kb.removeAgent(this);
		}
	}

	/** Adds dt to its slow times while it moves slower than its speed. */
	void updateSlowTime(boolean slow, double dt) {
		// Slow steps of 0.1 s three times, then one normal step, then one slow step give
		// continuous times 0.3, 0, 0.1. The maximum is 0.3 and the total 0.4.
		d_slowTimeCont = slow ? d_slowTimeCont + dt : 0;
		if (slow) {
			d_occ.slowTimeTotal += dt;
			d_occ.slowTimeMaxCont = Math.max(d_occ.slowTimeMaxCont, d_slowTimeCont);
		}
	}

	@Override
	public String toString() {
		return d_occ.name;
	}
}
