package inferno.sim.steering;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.path.ISeek;
import inferno.sim.path.Path;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;

/** An agent's current path and its place on it, with the planner that makes its paths. */
public class PathFollow implements Serializable {
	private static final long serialVersionUID = 1L;

	private final IPathPlanner d_planner;
	private Path d_path;
	private int d_index;

	public PathFollow(IPathPlanner planner) {
		d_planner = planner;
	}

	public IPathPlanner getPathPlanner() {
		return d_planner;
	}

	/** Sets a new path (null: none), to follow from its first seek. */
	public void setPath(Path path) {
		d_path = path;
		// The index is reset because the old one may lie beyond the new path's seeks.
		d_index = 0;
	}

	public Path getPath() {
		return d_path;
	}

	/** The seek being followed, null without a path. */
	public ISeek getSeek() {
		// An empty path gives null, the same as no path.
		return d_path == null || d_path.seeks.isEmpty() ? null : d_path.seeks.get(d_index);
	}

	/** The seek after the current one; the current one at the end of the path. */
	public ISeek getNextSeek() {
		// Needs a path with at least one seek. The clamp keeps the index in range, so at the end
		// the last seek is its own next.
		return d_path.seeks.get(Math.min(d_index + 1, d_path.seeks.size() - 1));
	}

	public TriPoint getNextSeekPt() {
		return getNextSeek().getSeekPt();
	}

	/** Moves on to the next seek, once the current one is reached; stays on the last. */
	public void advance() {
		// The index never passes the last seek, so getSeek and getNextSeek stay in range.
		if (d_index < d_path.seeks.size() - 1) {
			d_index++;
		}
	}

	/**
	 * Adds to pts the seek points ahead of from, the current one first, while the way to them is
	 * shorter than dist. With includeFrom, from comes first; with clip, the last point is moved
	 * back along its leg to lie dist along the way.
	 */
	public void getSeekPoints(KB kb, Point3d from, double dist, boolean includeFrom, boolean clip, List<Point3d> pts) {
		if (includeFrom) {
			pts.add(new Point3d(from));
		}
		Point3d last = from;
		double len = 0;
		// len is tested before each point, so the first point past dist is still added, and
		// clipped when clip is set.
		for (int i = d_index; i < d_path.seeks.size() && len < dist; i++) {
			Point3d p = new Point3d(d_path.seeks.get(i).getSeekPt().p);
			double leg = last.distance(p);
			// Example: len 2, leg 3, dist 4 puts the point 2/3 of the way from last. Here leg is
			// always above 0, since len < dist < len + leg.
			if (clip && len + leg > dist) {
				p.interpolate(last, p, (dist - len) / leg);
			}
			pts.add(p);
			// The full leg is added even when clipped, so len then exceeds dist and the loop ends.
			len += leg;
			last = p;
		}
	}
}
