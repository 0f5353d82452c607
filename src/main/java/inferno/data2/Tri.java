package inferno.data2;

import inferno.sim.path.PathGen;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A triangle of the navigation mesh, in one room. Edge use eu[i] joins v[i] and v[(i+1)%3], and
 * t[i] is the neighbour across it (null at a boundary).
 */
public class Tri implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Vert[] v;
	public final WingedEdgeUse[] eu = new WingedEdgeUse[3];
	public final Tri[] t = new Tri[3];
	public final ANode node;
	public PathGen.SearchConnection[] searchConnections;

	/** Makes the tri and adds it to its room. */
	public Tri(Vert a, Vert b, Vert c, ANode node) {
		this.v = new Vert[] { a, b, c };
		this.node = node;
		// A tri joins its room as it is built, so building the same tri twice lists it twice.
		node.tris.add(this);
	}

	public double getArea() {
		// The cross product is twice the signed area, and abs drops the winding. Example: (0,0),
		// (2,0), (0,2) give 4, so the area is 2.
		return Math.abs(cross(v[0].p, v[1].p, v[2].p)) / 2;
	}

	public Point3d getCentroid() {
		Point3d c = new Point3d(v[0].p);
		c.add(v[1].p);
		c.add(v[2].p);
		c.scale(1.0 / 3);
		return c;
	}

	/** True when p lies over or under this tri, in plan. */
	public boolean containsXY(Point3d p) {
		double d0 = cross(v[0].p, v[1].p, p), d1 = cross(v[1].p, v[2].p, p), d2 = cross(v[2].p, v[0].p, p);
		final double eps = 1e-9;
		// A point is inside when no two signs conflict beyond eps, so points on an edge or a
		// vertex count as inside.
		boolean hasNeg = d0 < -eps || d1 < -eps || d2 < -eps;
		boolean hasPos = d0 > eps || d1 > eps || d2 > eps;
		return !(hasNeg && hasPos);
	}

	/** Plan cross product of (b - a) and (p - a): positive when p is left of a to b. */
	public static double cross(Point3d a, Point3d b, Point3d p) {
		// Only x and y are used; z is ignored.
		return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
	}
}
