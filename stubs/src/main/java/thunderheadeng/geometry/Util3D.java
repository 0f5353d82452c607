/* Small replacement, written for this project, of an outside library (thunderheadeng) that no registry serves. */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Vector helpers that return new objects and leave their arguments unchanged.
 */
public final class Util3D {
	private Util3D() {
	}

	/** @return a new vector to - from */
	public static Vector3d vector(Point3d from, Point3d to) {
		Vector3d v = new Vector3d();
		v.sub(to, from);
		return v;
	}

	public static Vector3d scale(Vector3d v, double s) {
		Vector3d r = new Vector3d(v);
		r.scale(s);
		return r;
	}

	public static Vector3d add(Vector3d a, Vector3d b) {
		Vector3d r = new Vector3d(a);
		r.add(b);
		return r;
	}

	/** @return a new point, p transformed by m */
	public static Point3d xform(Matrix4d m, Point3d p) {
		Point3d r = new Point3d();
		m.transform(p, r);
		return r;
	}
}
