package inferno.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Tuple arithmetic that returns new objects and leaves its arguments unchanged.
 */
public final class Inter {
	private Inter() {
	}

	public static Point3d add(Point3d p, Tuple3d t) {
		// Works on a copy, so p is left unchanged.
		Point3d r = new Point3d(p);
		r.add(t);
		return r;
	}

	public static Vector3d add(Vector3d v, Tuple3d t) {
		Vector3d r = new Vector3d(v);
		r.add(t);
		return r;
	}

	/** @return a new vector a - b */
	public static Vector3d sub(Tuple3d a, Tuple3d b) {
		// Example: a (3,1,0) minus b (1,1,0) gives (2,0,0).
		Vector3d r = new Vector3d(a);
		r.sub(b);
		return r;
	}

	public static Vector3d scale(Tuple3d t, double s) {
		Vector3d r = new Vector3d(t);
		r.scale(s);
		return r;
	}
}
