package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** A point on the mesh with the tri it lies in. */
public class TriPoint implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Tri tri;
	/**
	 * The point is held as given, not copied.
	 */
	public final Point3d p;

	public TriPoint(Tri tri, Point3d p) {
		this.tri = tri;
		this.p = p;
	}
}
