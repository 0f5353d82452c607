package inferno.geom;

import javax.vecmath.Vector3d;

/**
 * Vector helpers.
 */
public final class Util {
	private Util() {
	}

	/** Normalizes v in place when its length exceeds eps; shorter vectors are left as they are. */
	public static void safeNormalize(Vector3d v, double eps) {
		double len = v.length();
		// Shorter vectors, zero included, are left unscaled, which avoids dividing by zero.
		if (len > eps) {
			v.scale(1.0 / len);
		}
	}
}
