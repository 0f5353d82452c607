package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Pair;

/**
 * Path search over the mesh: A* from tri to tri along their search connections, then the corner
 * points of the shortest path through the edges crossed.
 */
public class PathGen {

	/** A way out of a tri: across an edge use into a tri, or, for a transport, carried to it. */
	public static class SearchConnection implements Serializable {
		private static final long serialVersionUID = 1L;

		public final WingedEdgeUse eu;
		public final Tri to;
		public final boolean transport;

		public SearchConnection(WingedEdgeUse eu, Tri to, boolean transport) {
			this.eu = eu;
			this.to = to;
			this.transport = transport;
		}
	}

	/** Where a search ends. */
	public interface IPathGoal {
		boolean isGoal(Tri t);

		/** The point of the goal nearest p. */
		Point3d getGoalPoint(Point3d p);
	}

	/** Reaching an edge: the search ends in a tri that has it. */
	public static class EdgeGoal implements IPathGoal {
		public final WingedEdge edge;

		public EdgeGoal(WingedEdge edge) {
			this.edge = edge;
		}

		@Override
		public boolean isGoal(Tri t) {
			for (WingedEdgeUse use : t.eu) {
				if (use.wedge == edge) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Point3d getGoalPoint(Point3d p) {
			return Inter3D.nearestPointOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
		}
	}

	public interface IAStarResult {
	}

	/** A path found: tris[i] leads to tris[i + 1] by conns[i]; cost is its length to the goal, transports free. */
	public static class AStarSuccess implements IAStarResult {
		public final List<Tri> tris;
		public final List<SearchConnection> conns;
		public final double cost;

		AStarSuccess(List<Tri> tris, List<SearchConnection> conns, double cost) {
			this.tris = tris;
			this.conns = conns;
			this.cost = cost;
		}
	}

	/** No path within the cost limit. */
	public static class AStarFailure implements IAStarResult {
	}

	private static class Entry {
		final Tri tri;
		final Point3d p;
		final double g;
		final Entry prev;
		final SearchConnection conn;

		Entry(Tri tri, Point3d p, double g, Entry prev, SearchConnection conn) {
			this.tri = tri;
			this.p = p;
			this.g = g;
			this.prev = prev;
			this.conn = conn;
		}
	}

	/**
	 * A* from the start tri over the tris' search connections. An edge is crossed only if
	 * avoidance accepts it, the agent fits through it and there is a tri beyond it; a transport
	 * carries the agent to the far side of the target's door at no cost. The goal tri and point
	 * are not used: the goal decides.
	 */
	public static IAStarResult getPathAStarDetailed(Mesh mesh, Tri start, Tri goalTri, Point3d goalPt, Point3d startLoc,
			IPathGoal goal, double radius, double maxCost, Predicate<PathChange> avoidance) {
		if (start == null) {
			return new AStarFailure();
		}
		// Ordered by g plus the straight xy distance to the goal.
		PriorityQueue<Pair<Double, Entry>> open = new PriorityQueue<>((a, b) -> Double.compare(a.v1, b.v1));
		Map<Tri, Double> best = new HashMap<>();
		open.add(new Pair<>(0.0, new Entry(start, startLoc, 0, null, null)));
		best.put(start, 0.0);
		while (!open.isEmpty()) {
			Entry e = open.poll().v2;
			// Skips entries whose tri was since reached more cheaply.
			if (e.g > best.get(e.tri)) {
				continue;
			}
			if (goal.isGoal(e.tri)) {
				// The cost adds the straight distance from the entry point to the goal point.
				return toSuccess(e, e.g + e.p.distance(goal.getGoalPoint(e.p)));
			}
			for (SearchConnection sc : e.tri.searchConnections) {
				WingedEdge edge = sc.eu.wedge;
				// Null when an agent of this radius does not fit through the edge.
				Point3d[] seg = mesh.getEdgeSegment(edge, e.p, radius);
				// Rides are not checked by avoidance.
				if (sc.to == null || seg == null || (!sc.transport && !avoidance.test(new PathChange(e.tri, edge)))) {
					continue;
				}
				// The next tri is entered at the passable point nearest the current one, so g sums
				// the legs between these points.
				Point3d p = Inter3D.nearestPointOnLineSeg(seg[0], seg[1], e.p);
				double g = e.g + (sc.transport ? 0 : e.p.distance(p));
				// Only a strictly cheaper way replaces a tri's best cost.
				if (g <= maxCost && g < best.getOrDefault(sc.to, Double.POSITIVE_INFINITY)) {
					best.put(sc.to, g);
					Point3d h = goal.getGoalPoint(p);
					// The estimate ignores z, so height between floors adds nothing to it.
					open.add(new Pair<>(g + Math.hypot(h.x - p.x, h.y - p.y), new Entry(sc.to, p, g, e, sc)));
				}
			}
		}
		return new AStarFailure();
	}

	private static AStarSuccess toSuccess(Entry end, double cost) {
		List<Tri> tris = new ArrayList<>();
		List<SearchConnection> conns = new ArrayList<>();
		// The start entry has no connection, so conns ends up one shorter than tris.
		for (Entry e = end; e != null; e = e.prev) {
			tris.add(e.tri);
			if (e.conn != null) {
				conns.add(e.conn);
			}
		}
		Collections.reverse(tris);
		Collections.reverse(conns);
		return new AStarSuccess(tris, conns, cost);
	}

	/**
	 * The path of a search result: the start, the corners of the shortest way through the edges
	 * crossed (shortened by the radius at each end), and a last point on the goal; with the edges
	 * crossed, each with the tri it is crossed from, the goal edge last.
	 */
	public static Pair<List<TriPoint>, List<TriEdge>> getPath(Mesh mesh, Tri start, Point3d startLoc, IPathGoal goal,
			double radius, AStarSuccess result) {
		List<TriPoint> pts = new ArrayList<>();
		List<TriEdge> crossed = new ArrayList<>();
		TriPoint from = new TriPoint(start, new Point3d(startLoc));
		List<TriPoint[]> portals = new ArrayList<>();
		for (int i = 0; i < result.conns.size(); i++) {
			SearchConnection sc = result.conns.get(i);
			WingedEdge edge = sc.eu.wedge;
			Tri a = result.tris.get(i), b = result.tris.get(i + 1);
			crossed.add(new TriEdge(edge.getAdjTri(b), edge));
			// The passable part is taken relative to startLoc, not to the point reached.
			Point3d[] seg = mesh.getEdgeSegment(edge, startLoc, radius);
			if (sc.transport) {
				// the way on foot ends in the car; the rider comes out at the target's door
				TriPoint end = portals.isEmpty() ? from : portals.get(portals.size() - 1)[0];
				funnel(from, portals, new TriPoint(a, end.p), pts);
				portals.clear();
				// Walking resumes from the middle of the passable part, in the tri ridden to.
				from = new TriPoint(b, mid(seg));
			} else {
				// Portals are oriented walking from centroid to centroid.
				portals.add(orient(seg, a.getCentroid(), b.getCentroid(), b));
			}
		}
		Tri last = result.tris.get(result.tris.size() - 1);
		if (goal instanceof EdgeGoal) {
			crossed.add(new TriEdge(last, ((EdgeGoal) goal).edge));
		}
		// The goal point is taken towards the last portal's middle, or towards from.
		Point3d towards = portals.isEmpty() ? from.p : mid(new Point3d[] { portals.get(portals.size() - 1)[0].p, portals.get(portals.size() - 1)[1].p });
		Point3d end = goal.getGoalPoint(towards);
		if (goal instanceof EdgeGoal) {
			Point3d[] seg = mesh.getEdgeSegment(((EdgeGoal) goal).edge, towards, radius);
			// Prefers the part of the goal edge the agent fits through, else the nearest point on
			// the whole edge.
			end = seg != null ? Inter3D.nearestPointOnLineSeg(seg[0], seg[1], towards) : end;
		}
		funnel(from, portals, new TriPoint(last, end), pts);
		return new Pair<>(pts, crossed);
	}

	private static Point3d mid(Point3d[] seg) {
		Point3d m = new Point3d();
		m.interpolate(seg[0], seg[1], 0.5);
		return m;
	}

	/** The segment as {left, right} seen walking from a to b, each with the tri entered. */
	private static TriPoint[] orient(Point3d[] seg, Point3d a, Point3d b, Tri into) {
		// The sign of the cross product decides which end is on the left.
		boolean firstLeft = Tri.cross(a, b, seg[0]) > 0;
		return new TriPoint[] { new TriPoint(into, firstLeft ? seg[0] : seg[1]), new TriPoint(into, firstLeft ? seg[1] : seg[0]) };
	}

	/** Adds from, the corners of the funnel through the portals, and end (the simple stupid funnel). */
	private static void funnel(TriPoint from, List<TriPoint[]> portals, TriPoint end, List<TriPoint> pts) {
		List<TriPoint[]> ps = new ArrayList<>(portals);
		// end is added as a zero-width portal, so the funnel closes on it.
		ps.add(new TriPoint[] { end, end });
		pts.add(from);
		TriPoint apex = from, left = from, right = from;
		// -1 before a side has tightened; restarting from -1 resumes at portal 0.
		int leftIdx = -1, rightIdx = -1;
		for (int i = 0; i < ps.size(); i++) {
			TriPoint l = ps.get(i)[0], r = ps.get(i)[1];
			if (Tri.cross(apex.p, right.p, r.p) >= 0) {
				// Right after a restart, apex equals right, so any tightening is accepted.
				if (apex.p.equals(right.p) || Tri.cross(apex.p, left.p, r.p) < 0) {
					right = r;
					rightIdx = i;
				} else {
					apex = left;
					pts.add(apex);
					right = left;
					// The next pass resumes at the portal after the new apex's own.
					i = rightIdx = leftIdx;
					continue;
				}
			}
			if (Tri.cross(apex.p, left.p, l.p) <= 0) {
				if (apex.p.equals(left.p) || Tri.cross(apex.p, right.p, l.p) > 0) {
					left = l;
					leftIdx = i;
				} else {
					apex = right;
					pts.add(apex);
					left = right;
					i = leftIdx = rightIdx;
					continue;
				}
			}
		}
		// Avoids adding end twice when the funnel already reached it as an apex.
		if (!pts.get(pts.size() - 1).p.equals(end.p)) {
			pts.add(end);
		}
	}
}
