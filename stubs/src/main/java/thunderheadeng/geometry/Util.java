/* Small replacement, written for this project, of an outside library (thunderheadeng) that no registry serves. */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * Matrix helpers.
 */
public final class Util {
	private Util() {
	}

	/** @return an identity matrix with the given translation */
	public static Matrix4d translateMat(double x, double y, double z) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}
}
