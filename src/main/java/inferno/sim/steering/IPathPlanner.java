package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.sim.OccAgent;

/** Plans an agent's path when it enters a room. */
public interface IPathPlanner {
	/**
	 * Plans the agent's path for the room it is entering.
	 */
	void setRoom(ANode room, OccAgent agent);
}
