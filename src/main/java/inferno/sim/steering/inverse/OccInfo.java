package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.data2.OccPriority;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** What steering knows of an agent for one decision: its shapes, priority and filters. */
public class OccInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public final OccAgent agent;
	public final IAgentBodyShape shape;
	public final double speedFactor;
	/** Its disc for collisions with the building. */
	public final IAgentBodyShape shapeGeom;
	/** Its disc for collisions with the building, at default priority. */
	public final IAgentBodyShape shapeGeomDefault;
	public final OccPriority priority;
	public final Predicate<OccAgent> countedAgentFilter;
	/** Agents whose priority is above this agent's. */
	public final Predicate<OccAgent> raisedPriorityFilter;
	public final CachedData cachedData;
	public final boolean reserve;

	/**
	 * The given shapes, filters and cached data are shared with the caller, not copied.
	 */
	public OccInfo(OccAgent agent, IAgentBodyShape shape, double speedFactor, IAgentBodyShape shapeGeom,
			IAgentBodyShape shapeGeomDefault, OccPriority priority, Predicate<OccAgent> countedAgentFilter,
			Predicate<OccAgent> raisedPriorityFilter, CachedData cachedData, boolean reserve) {
		this.agent = agent;
		this.shape = shape;
		this.speedFactor = speedFactor;
		this.shapeGeom = shapeGeom;
		this.shapeGeomDefault = shapeGeomDefault;
		this.priority = priority;
		this.countedAgentFilter = countedAgentFilter;
		this.raisedPriorityFilter = raisedPriorityFilter;
		this.cachedData = cachedData;
		this.reserve = reserve;
	}

	/** The agent's position and velocity at the time of the decision. */
	public static class CachedData implements Serializable {
		private static final long serialVersionUID = 1L;

		public final Point3d pos;
		public final Vector3d vel;
		public final double time;

		public CachedData(KB kb, OccAgent agent) {
			// Copies, so the agent's later moves do not change the state the decision was made
			// from.
			pos = new Point3d(agent.getPos());
			vel = new Vector3d(agent.getVel());
			// Taken together with the copies, so all three belong to the same moment.
			time = kb.getCurrentSimTime();
		}
	}
}
