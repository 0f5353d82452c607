/*
 * Holds the shared state of one simulation run: the mesh, the room and door nodes, the elevator
 * model, the parameters, the clock, and the agents. addAgent puts an agent in both the current
 * list and the all-time list. removeAgent drops it only from the current list, so agents that have
 * left can still be reached by findOccs with includeExited and by the occupant statistics. The
 * Estimate is built with this KB and reads its agents through it.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.IProps;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.sim.path.Estimate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.ITest;

/** The state of a simulation: the building, its agents and elevators, the time and the estimates. */
public class KB implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Mesh d_mesh;
	private final List<ANode> d_nodes;
	private final List<ANode> d_doorNodes;
	private final ElevatorModel d_elevatorModel;
	private final Params d_params;
	private final List<OccAgent> d_agents = new ArrayList<>();
	/**
	 * This list never shrinks: removeAgent leaves agents here.
	 */
	private final List<OccAgent> d_allAgentsEver = new ArrayList<>();
	private final Estimate d_estimate = new Estimate(this);
	private final OccStats d_occStats = new OccStats();
	private final Props d_props = new Props();
	private double d_time;

	/** @param nodes the rooms and the doors */
	public KB(Mesh mesh, List<ANode> nodes, List<ANode> doorNodes, ElevatorModel elevatorModel, Params params) {
		d_mesh = mesh;
		d_nodes = nodes;
		d_doorNodes = doorNodes;
		d_elevatorModel = elevatorModel;
		d_params = params;
	}

	public double getCurrentSimTime() {
		return d_time;
	}

	void setCurrentSimTime(double time) {
		d_time = time;
	}

	public Mesh getMesh() {
		return d_mesh;
	}

	public List<ANode> getNodes() {
		return d_nodes;
	}

	public List<ANode> getDoorNodes() {
		return d_doorNodes;
	}

	public ElevatorModel getElevatorModel() {
		return d_elevatorModel;
	}

	public Params getParams() {
		return d_params;
	}

	public Estimate getPathEstimates() {
		return d_estimate;
	}

	public IProps getProps() {
		return d_props;
	}

	public OccStats getOccStats() {
		return d_occStats;
	}

	/** The agents in the building now. */
	public List<OccAgent> getAgents() {
		// A read-only view, not a copy, so it shows later adds and removes.
		return Collections.unmodifiableList(d_agents);
	}

	public List<OccAgent> getActiveAgents() {
		return getAgents();
	}

	public Collection<OccAgent> getAllAgentsEver() {
		return Collections.unmodifiableList(d_allAgentsEver);
	}

	public void addAgent(OccAgent agent) {
		d_agents.add(agent);
		d_allAgentsEver.add(agent);
	}

	void removeAgent(OccAgent agent) {
		// Only the current list loses the agent; it stays in d_allAgentsEver.
		d_agents.remove(agent);
	}

	/** Hands each agent whose body box the test accepts to the consumer, with that box. */
	public void findOccs(ITest test, boolean includeExited, BiConsumer<OccAgent, AABox> consumer) {
		// Looping over a copy lets the consumer add or remove agents without disturbing the loop.
		for (OccAgent a : new ArrayList<>(includeExited ? d_allAgentsEver : d_agents)) {
			Point3d p = a.getPos();
			double r = a.getOcc().geometryRadius;
			// The box is a flat square of side 2r at the agent's height, e.g. p=(2,1,0), r=0.25
			// gives (1.75,0.75,0) to (2.25,1.25,0).
			AABox box = new AABox(new Point3d(p.x - r, p.y - r, p.z), new Point3d(p.x + r, p.y + r, p.z));
			if (test.test(box)) {
				consumer.accept(a, box);
			}
		}
	}

	public List<OccAgent> findOccs(ITest test, Predicate<OccAgent> filter, boolean includeExited) {
		List<OccAgent> found = new ArrayList<>();
		// The filter runs only on agents whose box already passed the test.
		findOccs(test, includeExited, (a, box) -> {
			if (filter.test(a)) {
				found.add(a);
			}
		});
		return found;
	}

	/** Debug objects per occupant. */
	private static class Props implements IProps, Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Occupants are keyed by reference, not by equals.
		 */
		private final Map<Occupant, Map<String, Object>> d_objs = new IdentityHashMap<>();

		@Override
		public Object getDbgObj(Occupant occ, String key) {
			// An unknown occupant or key gives null and creates no entry.
			return d_objs.getOrDefault(occ, Map.of()).get(key);
		}

		@Override
		public void setDbgObj(Occupant occ, String key, Object value) {
			d_objs.computeIfAbsent(occ, k -> new HashMap<>()).put(key, value);
		}
	}
}
