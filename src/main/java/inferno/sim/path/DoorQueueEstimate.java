package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** The queue of a door, per direction: the agents heading through it, nearest first. */
public class DoorQueueEstimate implements DoorQueue, Serializable {
	private static final long serialVersionUID = 1L;

	/** Slower than this, an agent counts as standing still (m/s). */
	private static final double STILL_SPEED = 0.05;

	public final WingedEdge door;
	/**
	 * Every direction gets its queue in the constructor, so getQueue never returns null for a
	 * direction.
	 */
	private final Map<DoorDir, OccQueue> d_queues = new EnumMap<>(DoorDir.class);

	public DoorQueueEstimate(WingedEdge door) {
		this.door = door;
		for (DoorDir dir : DoorDir.values()) {
			d_queues.put(dir, new OccQueue(door));
		}
	}

	public OccQueue getQueue(DoorDir dir) {
		return d_queues.get(dir);
	}

	/** Refills the queues from the given agents with the distance of each to the door. */
	void refill(List<OccAgent> agents, List<DoorDir> dirs, List<Double> dists) {
		for (OccQueue q : d_queues.values()) {
			q.d_list.clear();
		}
		for (int i = 0; i < agents.size(); i++) {
			d_queues.get(dirs.get(i)).d_list.add(new OccDist(agents.get(i), dists.get(i)));
		}
		for (OccQueue q : d_queues.values()) {
			// The sort is stable: agents at equal distance keep the order they were given in.
			q.d_list.sort((a, b) -> Double.compare(a.dist, b.dist));
		}
	}

	@Override
	public int getQueuePosition(KB kb, OccAgent oa, ANode into) {
		// Refills the queue held by the door from the current agents before the position is read.
		kb.getPathEstimates().getQueue(door);
		return getQueue(door.getDir(into)).getQueuePosition(oa, kb.getCurrentSimTime());
	}

	/** An agent in a queue and its distance to the door. */
	public static class OccDist implements Serializable {
		private static final long serialVersionUID = 1L;

		public final OccAgent occ;
		public final double dist;

		public OccDist(OccAgent occ, double dist) {
			this.occ = occ;
			this.dist = dist;
		}
	}

	/** The agents heading through a door one way, nearest first. */
	public static class OccQueue implements Serializable {
		private static final long serialVersionUID = 1L;

		private final WingedEdge d_door;
		private final List<OccDist> d_list = new ArrayList<>();

		OccQueue(WingedEdge door) {
			d_door = door;
		}

		public int size() {
			return d_list.size();
		}

		public OccDist get(int i) {
			return d_list.get(i);
		}

		/** The index of the first agent standing still, -1 when none. */
		public int getQueueBegin() {
			for (int i = 0; i < d_list.size(); i++) {
				// Moving agents nearer the door than the first still agent are before the queue's
				// beginning.
				if (d_list.get(i).occ.getVel().length() < STILL_SPEED) {
					return i;
				}
			}
			return -1;
		}

		/** The agent's index, or -(insertion point)-1 by its distance when it is not in the queue. */
		public int getQueuePosition(OccAgent oa, double time) {
			double dist = Estimate.distToDoor(oa, d_door);
			int insert = 0;
			for (int i = 0; i < d_list.size(); i++) {
				if (d_list.get(i).occ == oa) {
					return i;
				}
				// Only strictly nearer agents are counted, so a newcomer goes ahead of ties. With
				// distances 1, 2, 2, 3 and a newcomer at 2, the insertion point is 1 and the
				// result is -2.
				if (d_list.get(i).dist < dist) {
					insert++;
				}
			}
			return -insert - 1;
		}
	}
}
