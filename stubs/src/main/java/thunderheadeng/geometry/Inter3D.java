/* Small replacement, written for this project, of an outside library (thunderheadeng) that no registry serves. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

/**
 * Nearest-point queries.
 */
public final class Inter3D {
	private Inter3D() {
	}

	/** @return a new point: the point of segment ab nearest to p (a when a equals b) */
	public static Point3d nearestPointOnLineSeg(Point3d a, Point3d b, Point3d p) {
		double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
		double len2 = dx * dx + dy * dy + dz * dz;
		if (len2 == 0) {
			return new Point3d(a);
		}
		double t = ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / len2;
		t = Math.max(0, Math.min(1, t));
		return new Point3d(a.x + t * dx, a.y + t * dy, a.z + t * dz);
	}
}
