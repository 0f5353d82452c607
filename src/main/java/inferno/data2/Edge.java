package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** The geometry of a mesh edge: its two end vertices. */
public class Edge implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Vert n1;
	public final Vert n2;

	public Edge(Vert n1, Vert n2) {
		this.n1 = n1;
		this.n2 = n2;
	}

	/**
	 * Returns a new point each call, halfway from n1 to n2. The vertices are not changed.
	 */
	public Point3d midpoint() {
		Point3d m = new Point3d();
		m.interpolate(n1.p, n2.p, 0.5);
		return m;
	}
}
