package inferno.sim.path;

import inferno.data2.TriPoint;

import javax.vecmath.Vector3d;

/** A point that an agent seeks along its path. */
public interface IPathSeek {
	/**
	 * DoorSeek and ExitSeek place this point past their edge.
	 */
	TriPoint getSeekPt();

	/** A direction that overrides the one to the next point, else null. */
	Vector3d getPredictDir();
}
