package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The navigation mesh of a building. Built from its tris: tris that share two Vert objects share a
 * winged edge and are neighbours; an edge with one tri is a boundary.
 */
public class Mesh implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Tri[] d_tris;
	private final Vert[] d_verts;
	private final WingedEdge[] d_edges;
	private final WingedEdge[] d_boundaryEdges;

	public Mesh(List<Tri> tris) {
		// Maps are keyed by start vert, then end vert. Vert does not override equals, so tris join
		// only through the same Vert objects, never through equal coordinates.
		Map<Vert, Map<Vert, WingedEdge>> byVerts = new HashMap<>();
		Set<Vert> verts = new LinkedHashSet<>();
		List<WingedEdge> edges = new ArrayList<>();
		for (Tri tri : tris) {
			for (int i = 0; i < 3; i++) {
				Vert a = tri.v[i], b = tri.v[(i + 1) % 3];
				verts.add(a);
				// getOrDefault with an empty map looks the edge up without creating an inner map.
				WingedEdge e = byVerts.getOrDefault(b, Map.of()).get(a); // tris wind the same way, so a neighbour has b to a
				if (e == null) {
					// The first tri becomes tri1, and its a to b order becomes n1 to n2. Crossing
					// FORWARD therefore leaves this tri.
					e = new WingedEdge(new Edge(a, b), tri);
					byVerts.computeIfAbsent(a, k -> new HashMap<>()).put(b, e);
					edges.add(e);
				} else {
					// the second tri of a shared edge: join the two as neighbours
					e.setTri2(tri);
					Tri other = e.getAdjTri(tri);
					tri.t[i] = other;
					for (int j = 0; j < 3; j++) {
						// This finds, by identity, the neighbour's slot that uses e, so both tris
						// point at each other.
						if (other.eu[j].wedge == e) {
							other.t[j] = tri;
						}
					}
				}
				tri.eu[i] = new WingedEdgeUse(e);
			}
		}
		d_tris = tris.toArray(new Tri[0]);
		d_verts = verts.toArray(new Vert[0]);
		d_edges = edges.toArray(new WingedEdge[0]);
		// Boundary edges are collected only after every tri is joined. Collected earlier, shared
		// edges would still look like boundaries.
		d_boundaryEdges = edges.stream().filter(WingedEdge::isBoundary).toArray(WingedEdge[]::new);
	}

	public Vert[] getVerts() {
		return d_verts;
	}

	public WingedEdge[] getEdges() {
		return d_edges;
	}

	public Tri[] getTris() {
		return d_tris;
	}

	public WingedEdge[] getBoundaryEdges() {
		return d_boundaryEdges;
	}

	/** The tri under the point: of those containing it in plan, the nearest floor below it. */
	public Tri getTri(Point3d p) {
		Tri best = null;
		for (Tri t : d_tris) {
			double z = t.v[0].p.z;
			// A tri's height is taken from v[0]. The 1e-6 margin lets a point lying on the floor
			// count. Returns null when no tri lies below the point.
			if (z <= p.z + 1e-6 && t.containsXY(p) && (best == null || z > best.v[0].p.z)) {
				best = t;
			}
		}
		return best;
	}

	/**
	 * The part of e that an agent of the given radius can pass: e shortened by the radius at each
	 * end, or null when e is shorter than twice the radius.
	 */
	public Point3d[] getEdgeSegment(WingedEdge e, Point3d near, double radius) {
		Vector3d dir = new Vector3d(e.base.n2.p);
		dir.sub(e.base.n1.p);
		double len = dir.length();
		// Example: an edge of length 1.0 with radius 0.3 leaves 0.3 to 0.7 from n1. With length
		// 0.5 and the same radius, the result is null.
		if (len < 2 * radius) {
			return null;
		}
		dir.scale(radius / len);
		Point3d a = new Point3d(e.base.n1.p), b = new Point3d(e.base.n2.p);
		a.add(dir);
		b.sub(dir);
		return new Point3d[] { a, b };
	}
}
