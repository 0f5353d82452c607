package inferno.data2;

import javax.vecmath.Point3d;

/** The disc an agent takes up for collisions. */
public interface IAgentBodyShape {
	Point3d getCenter();

	/**
	 * The radius of the disc around getCenter.
	 */
	double getRadius();
}
