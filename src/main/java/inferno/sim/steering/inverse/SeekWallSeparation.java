package inferno.sim.steering.inverse;

import inferno.sim.KB;

/** Keeping clear of walls. */
public class SeekWallSeparation {
	/** Seconds of walking ahead within which walls are sensed. */
	private static final double SENSE_TIME = 1.5;

	private SeekWallSeparation() {
	}

	/**
	 * How far the agent senses walls: its radius plus the way it walks in SENSE_TIME at its speed.
	 * The same in every direction, whatever the field of view.
	 */
	public static double getWallSensingRadius(KB kb, OccInfo info, double fov) {
		// Example: radius 0.25 m and speed 1.2 m/s sense walls up to 0.25 + 1.8 = 2.05 m.
		return info.shapeGeom.getRadius() + info.agent.getOcc().speed * SENSE_TIME;
	}
}
