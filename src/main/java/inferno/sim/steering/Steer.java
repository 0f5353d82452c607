/*
 * Bundles one steering decision into final fields that the constructor sets once: the chosen
 * target and velocity, the velocity before it, and the priority, speed factor, yield filter,
 * reactive flag and blockers it came with.
 */
package inferno.sim.steering;

import inferno.data2.OccPriority;
import inferno.data2.TriPoint;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/** A steering decision: the velocity to take, and what it was decided from. */
public class Steer implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * NavigateMesh sets this to null when the seek curve it steered by was empty.
	 */
	public final TriPoint target;
	public final Vector3d vel;
	public final Vector3d prevVel;
	public final OccPriority priority;
	public final double speedFactor;
	public final Predicate<OccAgent> yieldTo;
	public final boolean reactive;
	/**
	 * The array is stored as given, not copied.
	 */
	public final OccAgent[] blockers;

	public Steer(TriPoint target, Vector3d vel, Vector3d prevVel, OccPriority priority, double speedFactor,
			Predicate<OccAgent> yieldTo, boolean reactive, OccAgent[] blockers) {
		this.target = target;
		this.vel = vel;
		this.prevVel = prevVel;
		this.priority = priority;
		this.speedFactor = speedFactor;
		this.yieldTo = yieldTo;
		this.reactive = reactive;
		this.blockers = blockers;
	}
}
