package inferno.sim.path;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;

/** The seeks an agent follows, in order. */
public class Path implements Serializable {
	private static final long serialVersionUID = 1L;

	public final List<ISeek> seeks;

	public Path(List<ISeek> seeks) {
		this.seeks = seeks;
	}

	/** The length of the way from a point through the seek points from the given index on. */
	public double getLength(Point3d from, int fromIndex) {
		double len = 0;
		Point3d last = from;
		// fromIndex must be from 0 to size; size gives 0. From (0,0) through (3,0) and (3,4), the
		// length is 3 + 4 = 7.
		for (ISeek seek : seeks.subList(fromIndex, seeks.size())) {
			len += last.distance(seek.getSeekPt().p);
			last = seek.getSeekPt().p;
		}
		return len;
	}
}
