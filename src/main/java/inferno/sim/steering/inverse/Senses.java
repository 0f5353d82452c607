package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.IAgentBodyShape;
import inferno.data2.OccLocator;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Filters;

/** What an agent senses around it: the other agents near it and the nearest wall. */
public class Senses implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Walls whose height differs more than this from the agent's are on another floor (m). */
	private static final double FLOOR_TOL = 0.5;

	private final Memory d_memory;
	private final OccAgent d_agent;

	/** Senses the agents within sensingRadius of the agent, adding them to sensedOccs, nearest first. */
	public Senses(KB kb, Memory memory, OccAgent agent, List<TriPoint> curve, WingedEdge wallSlider,
			double sensingRadius, List<Sensed> sensedOccs) {
		d_memory = memory;
		d_agent = agent;
		Point3d p = agent.getPos();
		for (OccAgent o : kb.findOccs(OccLocator.testCyl(agent, sensingRadius),
				OccLocator.exclude(agent, Filters.acceptAll()), false)) {
			// Distance in plan; differences in height are ignored.
			double dist = Math.hypot(o.getPos().x - p.x, o.getPos().y - p.y);
			// The cylinder search is followed by this exact test, so only agents within
			// sensingRadius in plan are kept.
			if (dist <= sensingRadius) {
				sensedOccs.add(new Sensed(o, dist));
			}
		}
		// The whole list is sorted, including entries that were already in it.
		sensedOccs.sort(Comparator.comparingDouble(s -> s.dist));
	}

	/**
	 * The nearest wall, or door that is closed for the agent or that pathFilter rejects, within
	 * maxDist of from on the agent's floor; null when there is none. The hit is kept in the memory.
	 */
	public WallHit senseNearestWallHit(KB kb, TriPoint from, Vector3d dir, double maxDist,
			Predicate<WingedEdge> pathFilter, IAgentBodyShape shape, IAgentBodyShape shapeDefault) {
		WallHit best = null;
		double bestDist = maxDist;
		for (WingedEdge e : kb.getMesh().getEdges()) {
			// Only the edge's first end is compared with from's height. Within 0.5 m counts as the
			// same floor.
			if (Math.abs(e.base.n1.p.z - from.p.z) > FLOOR_TOL || !isWall(kb, e, pathFilter)) {
				continue;
			}
			Point3d near = Inter3D.nearestPointOnLineSeg(e.base.n1.p, e.base.n2.p, from.p);
			double dist = near.distance(from.p);
			// Because of <=, a wall exactly at maxDist still counts, and among equally near walls
			// the last one in edge order wins.
			if (dist <= bestDist) {
				bestDist = dist;
				best = new WallHit(new TriPoint(e.getAdjTri(null), near), e);
			}
		}
		// A miss leaves the last remembered hit in place.
		if (best != null) {
			d_memory.lastHit = best;
		}
		return best;
	}

	/** A boundary that is not a door, or a door the filter rejects or that is closed for the agent. */
	private boolean isWall(KB kb, WingedEdge e, Predicate<WingedEdge> pathFilter) {
		if (!e.isDoor()) {
			// An edge that is not a door is a wall only when it lies on the mesh boundary.
			return e.isBoundary();
		}
		ANode door = e.data.node;
		// A null pathFilter rejects no door. A door that is closed counts as a wall either way.
		return (pathFilter != null && !pathFilter.test(e)) || door.isPhysicallyClosed() || door.isClosed(kb, d_agent);
	}

	/** An agent sensed, at its distance in plan. */
	public static class Sensed implements Serializable {
		private static final long serialVersionUID = 1L;

		public final OccAgent occ;
		public final double dist;

		public Sensed(OccAgent occ, double dist) {
			this.occ = occ;
			this.dist = dist;
		}
	}

	/** A wall sensed: its nearest point and the edge. */
	public static class WallHit implements Serializable {
		private static final long serialVersionUID = 1L;

		public final TriPoint loc;
		public final WingedEdge wall;

		public WallHit(TriPoint loc, WingedEdge wall) {
			this.loc = loc;
			this.wall = wall;
		}
	}

	/** What the senses remember between decisions: the last wall hit. */
	public static class Memory implements Serializable {
		private static final long serialVersionUID = 1L;

		public WallHit lastHit;
	}
}
