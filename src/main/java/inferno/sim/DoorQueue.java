package inferno.sim;

import inferno.data2.ANode;

/** The queue of agents heading through a door. */
public interface DoorQueue {
	/**
	 * The agent's place in the queue into the node, as of now: its index, or -(insertion point)-1
	 * by distance when it is not in the queue.
	 */
	int getQueuePosition(KB kb, OccAgent oa, ANode into);
}
