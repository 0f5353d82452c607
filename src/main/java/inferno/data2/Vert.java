package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** A vertex of the navigation mesh. Tris that share a Vert object are joined there. */
public class Vert implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Identity is by object, and Mesh joins tris only at the same Vert instance.
	 */
	public final Point3d p;

	public Vert(Point3d p) {
		this.p = p;
	}
}
