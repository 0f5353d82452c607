package inferno.sim;

import java.io.Serializable;

/** Parameters of a simulation run. */
public class Params implements Serializable {
	/**
	 * The fields are public and may be changed; Main reads timeStep and endTime.
	 */
	private static final long serialVersionUID = 1L;

	/** Steer around others and walls (true), or walk straight to the goal. */
	public boolean reactive_steering = true;
	/** Length of one step (s). */
	public double timeStep = 0.1;
	/** The run stops at this time (s). */
	public double endTime = 600;
}
