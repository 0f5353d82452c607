package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.ElevatorLevel;
import inferno.data2.IElevator;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.sim.path.DoorQueueEstimate;
import inferno.sim.path.Estimate;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;

/**
 * Advances a simulation one step at a time: agents steer and move, hall calls are made, then the
 * elevators are updated.
 */
public class Engine implements Serializable {
	private static final long serialVersionUID = 1L;

	private final KB d_kb;
	private int d_step;

	public Engine(KB kb) {
		d_kb = kb;
	}

	public KB getKB() {
		return d_kb;
	}

	/** The number of steps taken. */
	public int getCurrentTimeStep() {
		return d_step;
	}

	public void step() {
		final double dt = d_kb.getParams().timeStep;
		// Time advances before agents move, so entries and crossings carry the end time of this
		// step.
		d_kb.setCurrentSimTime(d_kb.getCurrentSimTime() + dt);
		d_step++;
		// The entering sets are rebuilt by move on every step, so they hold only this step's
		// agents.
		for (ANode node : d_kb.getNodes()) {
			node.getEnteringAgents().clear();
		}
		// Loops over a copy, so the active list can change during the loop.
		for (OccAgent agent : new ArrayList<>(d_kb.getActiveAgents())) {
			// Riding agents are not steered; the car carries them.
			if (isRiding(agent)) {
				continue;
			}
			ISteeringBehavior behavior = agent.getBehavior();
			try {
				SeekCurve curve = behavior.generateSeekCurve(d_kb, agent);
				Steer steer = behavior.steer(d_kb, agent, curve, Filters.acceptAll());
				move(agent, behavior, steer.vel, dt);
			} catch (LostException e) {
				agent.getPathFollow().getPathPlanner().setRoom(agent.getOcc().curNode, agent);
			}
		}
		// Calls are made after every agent has moved. The elevators update last, so they see this
		// step's calls.
		makeHallCalls();
		d_kb.getElevatorModel().update(d_kb);
	}

	/** In an elevator level's pickup node other than the node its deck discharges at: carried, not walking. */
	private boolean isRiding(OccAgent agent) {
		ANode node = agent.getOcc().curNode;
		ElevatorLevel level = node.getElevatorLevel();
		return level != null && d_kb.getElevatorModel().findElevator(level).getTargetNodeFor(level) != node;
	}

	/** A door can be crossed by the agent when neither the car is elsewhere nor it is closed for the agent. */
	private boolean isPassable(WingedEdge e, OccAgent agent) {
		return !e.isDoor() || (!e.data.node.isPhysicallyClosed() && !e.data.node.isClosed(d_kb, agent));
	}

	/**
	 * Moves the agent by vel, at most at its speed, for dt across the tris, stopping at walls and at doors it cannot pass;
	 * crossing a door it enters the room beyond, crossing an exit it leaves the building.
	 */
	private void move(OccAgent agent, ISteeringBehavior behavior, Vector3d vel, double dt) {
		Occupant occ = agent.getOcc();
		Point3d from = new Point3d(occ.loc), to = new Point3d(occ.loc);
		// no faster than its walking speed
		to.scaleAdd(dt * Math.min(1, occ.speed / vel.length()), vel, from);
		to.z = from.z; // agents walk on the floor, in plan
		Tri tri = occ.tri;
		WingedEdge crossed = null;
		// Walks tri by tri from `from` towards `to`, crossing at most 16 edges in one step.
		for (int n = 0; n < 16; n++) {
			int side = -1;
			double sMin = Double.POSITIVE_INFINITY;
			for (int i = 0; i < 3; i++) {
				double c0 = Tri.cross(tri.v[i].p, tri.v[(i + 1) % 3].p, from);
				double c1 = Tri.cross(tri.v[i].p, tri.v[(i + 1) % 3].p, to);
				// An edge is hit when `to` lies outside it and `from` lies on it or inside it. The
				// nearest hit along the move wins. Example: c0 0.2 and c1 -0.6 give s = 0.25.
				if (c1 < 0 && c0 >= -1e-9 && c0 / (c0 - c1) < sMin) {
					sMin = c0 / (c0 - c1);
					side = i;
				}
			}
			// No edge was hit, so `to` lies in this tri.
			if (side < 0) {
				break;
			}
			WingedEdge e = tri.eu[side].wedge;
			Point3d hit = new Point3d();
			hit.interpolate(from, to, sMin);
			// The move is blocked by a door the agent cannot pass, or by a boundary that is not an
			// exit.
			if (!isPassable(e, agent) || (e.isBoundary() && !e.isExit())) {
				// stop the body at the wall: the centre stays up to a radius short of it
				double back = from.distance(hit);
				// Example: with hit 1.0 away and radius 0.23, `to` ends 0.23 back from hit. When
				// hit is closer than the radius, the agent stays at `from`.
				to.interpolate(hit, from, back > 0 ? Math.min(occ.geometryRadius, back) / back : 0);
				break;
			}
			if (e.isDoor()) {
				// Only the last door crossed in the step changes the agent's node.
				crossed = e;
			}
			// Crossing an exit ends the walk; the tri stays the last one inside.
			if (e.isExit()) {
				break;
			}
			from = hit;
			tri = tri.t[side];
		}
		Vector3d moved = new Vector3d(to);
		moved.sub(occ.loc);
		// Velocity is the distance actually moved over dt, so blocked moves read as slow.
		moved.scale(1 / dt);
		agent.updateSlowTime(moved.length() < occ.speed - 1e-3, dt);
		occ.vel = moved;
		occ.loc = to;
		occ.tri = tri;
		occ.displayLoc = new TriPoint(tri, to);
		PathFollow pf = agent.getPathFollow();
		if (crossed != null) {
			// The node beyond the door is the room of the tri reached. Crossing an exit leads to
			// no node.
			ANode into = crossed.isExit() ? null : tri.node;
			agent.moveToNode(d_kb, crossed, into, d_kb.getCurrentSimTime());
			if (into != null && isRiding(agent)) {
				// Zeroed when crossing this door made the agent a rider.
				occ.vel = new Vector3d(); // carried from now on, not walking
			}
			behavior.doorCrossed(d_kb.getCurrentSimTime(), agent, crossed.getDoorQueue());
			if (into != null) {
				pf.getPathPlanner().setRoom(into, agent);
			}
			// After a crossing, the agent neither advances its seek point nor is marked as
			// entering this step.
			return;
		}
		// Example: radius 0.23 against 1.3 × 0.1 = 0.13 gives a reach of 0.23.
		if (pf.getSeek() != null && to.distance(pf.getSeek().getSeekPt().p) <= Math.max(occ.geometryRadius, occ.speed * dt)) {
			pf.advance();
		}
		WingedEdge door = Estimate.nextDoor(pf);
		// Exits are skipped because no node lies beyond them. Agents are marked only when within a
		// radius of a door they may pass.
		if (door != null && !door.isExit() && Estimate.distToDoor(agent, door) < occ.geometryRadius && isPassable(door, agent)) {
			door.getAdjNode(occ.curNode).getEnteringAgents().add(agent);
		}
	}

	/** A level has a hall call while an agent heading into its pickup node is queued within the call distance. */
	private void makeHallCalls() {
		for (IElevator elevator : d_kb.getElevatorModel().getElevators()) {
			for (ElevatorLevel level : elevator.getInServiceLevels()) {
				for (WingedEdge door : level.pickupNode.getDoorEdges()) {
					// This is the queue heading into the pickup node.
					DoorQueueEstimate.OccQueue queue = d_kb.getPathEstimates().getQueue(door).getQueue(door.getDir(level.pickupNode));
					// Calls are only ever set here, never cleared. clearCallStates resets them.
					if (queue.size() > 0 && queue.get(0).dist <= elevator.getCallDistance()) {
						level.setHallCallActive(true);
					}
				}
			}
		}
	}
}
