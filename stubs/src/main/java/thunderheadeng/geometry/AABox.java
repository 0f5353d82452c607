/* Small replacement, written for this project, of an outside library (thunderheadeng) that no registry serves. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.ITest;

/**
 * An axis-aligned box given by its min and max corners; as a test it accepts boxes that overlap it.
 */
public class AABox implements ITest, Serializable {
	private static final long serialVersionUID = 1L;
	private final Point3d d_min;
	private final Point3d d_max;

	public AABox(Point3d min, Point3d max) {
		d_min = new Point3d(min);
		d_max = new Point3d(max);
	}

	public Point3d getMin() {
		return d_min;
	}

	public double getMinZ() {
		return d_min.z;
	}

	/** @return the 8 corners, the min corner first */
	public Point3d[] getVerts() {
		Point3d[] v = new Point3d[8];
		for (int i = 0; i < 8; i++) {
			v[i] = new Point3d((i & 1) == 0 ? d_min.x : d_max.x, (i & 2) == 0 ? d_min.y : d_max.y,
					(i & 4) == 0 ? d_min.z : d_max.z);
		}
		return v;
	}

	/** @return true when p lies inside or on this box */
	public boolean contains(Point3d p) {
		return p.x >= d_min.x && p.x <= d_max.x && p.y >= d_min.y && p.y <= d_max.y
				&& p.z >= d_min.z && p.z <= d_max.z;
	}

	/** @return true when this box and bounds overlap, touching included */
	@Override
	public boolean test(AABox bounds) {
		return d_min.x <= bounds.d_max.x && bounds.d_min.x <= d_max.x && d_min.y <= bounds.d_max.y
				&& bounds.d_min.y <= d_max.y && d_min.z <= bounds.d_max.z && bounds.d_min.z <= d_max.z;
	}
}
