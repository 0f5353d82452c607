package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.EdgeData;
import inferno.data2.ElevatorLevel;
import inferno.data2.EvacElevator;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.Vert;
import inferno.data2.WingedEdge;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.vis.LocallyQuickestTable;
import inferno.vis.PropertiesTableAllFields;
import inferno.vis.PropertiesTableGlobal;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

/**
 * Runs an evacuation of a small two-floor building: on each floor a lobby and an elevator room,
 * the ground floor's lobby with an exit. The upper floor's occupants ride the elevator down.
 * Arguments: occupants on the upper floor, then on the ground floor (defaults 4 and 2).
 */
public class Main {
	/** Rooms are ROOM_W by ROOM_D (m); floors are FLOOR_H apart. */
	public static final double ROOM_W = 4, ROOM_D = 3, FLOOR_H = 4;

	public static void main(String[] args) throws Exception {
		// An argument that is not an integer throws NumberFormatException.
		KB kb = buildModel(args.length > 0 ? Integer.parseInt(args[0]) : 4, args.length > 1 ? Integer.parseInt(args[1]) : 2);
		Engine engine = new Engine(kb);
		RoomUsageWriter writer = new RoomUsageWriter(kb);
		writer.writeHeader(System.out);
		// The frame at time 0 shows the starting state before any step.
		writer.writeFrame(System.out, 0);
		// With no display there is no window, and the loop skips the table updates.
		Tables tables = GraphicsEnvironment.isHeadless() ? null : new Tables(kb);
		// With the default step of 0.1 s this is 10, so one frame is written per simulated second.
		int stepsPerFrame = (int) Math.round(1 / kb.getParams().timeStep);
		while (!kb.getActiveAgents().isEmpty() && kb.getCurrentSimTime() < kb.getParams().endTime) {
			engine.step();
			// The frame at the moment the building empties is written even when it falls between
			// regular frames.
			if (engine.getCurrentTimeStep() % stepsPerFrame == 0 || kb.getActiveAgents().isEmpty()) {
				writer.writeFrame(System.out, kb.getCurrentSimTime());
			}
			if (tables != null) {
				// Waits for the tables to read the state before the next step changes it; the
				// sleep only slows the run for viewing.
				SwingUtilities.invokeAndWait(() -> tables.update(engine));
				Thread.sleep(20);
			}
		}
		System.out.println(kb.getActiveAgents().isEmpty()
				? String.format("All occupants left by %.1f s", kb.getCurrentSimTime())
				: String.format("End time %.1f s reached; %d occupants remain", kb.getCurrentSimTime(), kb.getActiveAgents().size()));
	}

	/** The two-floor building with its elevator, and the occupants in the lobbies, each planned. */
	public static KB buildModel(int upper, int ground) {
		Layout layout = new Layout();
		// Indices count rooms without "exit", so floor1[0] is the lobby and floor1[1] the elevator
		// room.
		ANode[] floor1 = layout.row(0, "exit", "Floor 1 lobby", "Floor 1 elevator");
		ANode[] floor2 = layout.row(FLOOR_H, "Floor 2 lobby", "Floor 2 elevator");
		ElevatorModel elevators = new ElevatorModel();
		EvacElevator elevator = new EvacElevator("Elevator", floor1[1], 2, 2, 1.0, 0.5, floor1[1], 5, false);
		elevator.addLevel(new ElevatorLevel(1, floor1[1], 0, 2, 2, 0, 0));
		elevator.addLevel(new ElevatorLevel(2, floor2[1], 0, 2, 2, 5, 5));
		// Called after all levels have been added.
		elevator.endInit();
		elevators.addElevator(elevator);
		// The elevator must be in the model before toKB, which initialises the model's elevators.
		KB kb = layout.toKB(elevators, new Params());
		LocallyQuickest planner = new LocallyQuickest(kb);
		placeOccupants(kb, planner, floor2[0], upper, 1);
		// Names continue after the upper floor: with 4 upper occupants, the ground floor's
		// occupants are occ5 and occ6.
		placeOccupants(kb, planner, floor1[0], ground, upper + 1);
		return kb;
	}

	/** Places count occupants, named from occ{first}, on a grid in the room, and plans each. */
	public static void placeOccupants(KB kb, LocallyQuickest planner, ANode room, int count, int first) {
		Point3d min = room.getGeometryBounds().getMin();
		for (int i = 0; i < count; i++) {
			// A grid of 6 columns by 4 rows, 0.6 m apart, starting 0.5 m in from the room's
			// corner. Occupant 7 stands at (min.x + 1.1, min.y + 1.1). From the 25th occupant on,
			// spots repeat.
			Point3d loc = new Point3d(min.x + 0.5 + (i % 6) * 0.6, min.y + 0.5 + (i / 6 % 4) * 0.6, min.z);
			OccAgent agent = new OccAgent(new Occupant("occ" + (first + i), kb.getMesh().getTri(loc), loc));
			kb.addAgent(agent);
			// The agent has no node yet, so it only enters the room.
			agent.moveToNode(kb, null, room, kb.getCurrentSimTime());
			agent.setPathFollow(new PathFollow(planner));
			agent.setBehavior(SteerUtil.newSeekSteer(kb, agent, planner));
			planner.setRoom(room, agent);
		}
	}

	/**
	 * A building laid out as rows of rectangular rooms that share whole edges. An edge between two
	 * rooms is a door; "exit" at either end of a row makes that end wall an exit.
	 */
	public static class Layout {
		private final List<Tri> d_tris = new ArrayList<>();
		private final List<ANode> d_rooms = new ArrayList<>();
		private final List<Vert[]> d_exits = new ArrayList<>();

		/** Lays the named rooms along x from 0, at height z; returns them in order. */
		public ANode[] row(double z, String... names) {
			// Copied because List.of is immutable. Every "exit", wherever it appears, is removed
			// from the room list.
			List<String> rooms = new ArrayList<>(List.of(names));
			rooms.removeIf("exit"::equals);
			// n rooms need n + 1 walls. Neighbouring rooms share a wall's vertices, so they share
			// an edge, which toKB turns into a door.
			Vert[][] corners = new Vert[rooms.size() + 1][];
			for (int k = 0; k <= rooms.size(); k++) {
				corners[k] = new Vert[] { new Vert(new Point3d(k * ROOM_W, 0, z)), new Vert(new Point3d(k * ROOM_W, ROOM_D, z)) };
			}
			ANode[] nodes = new ANode[rooms.size()];
			for (int k = 0; k < nodes.length; k++) {
				nodes[k] = new ANode(rooms.get(k));
				d_rooms.add(nodes[k]);
				// Two tris per room, split along the diagonal from corner k at y = 0 to corner k +
				// 1 at y = ROOM_D.
				d_tris.add(new Tri(corners[k][0], corners[k + 1][0], corners[k + 1][1], nodes[k]));
				d_tris.add(new Tri(corners[k][0], corners[k + 1][1], corners[k][1], nodes[k]));
			}
			// At least one name is needed. An exit is recognised only as the first or last name.
			if (names[0].equals("exit")) {
				d_exits.add(corners[0]);
			}
			if (names[names.length - 1].equals("exit")) {
				d_exits.add(corners[rooms.size()]);
			}
			return nodes;
		}

		/** Builds the mesh and its doors, then the KB, and readies the elevators added to the model. */
		public KB toKB(ElevatorModel elevators, Params params) {
			Mesh mesh = new Mesh(d_tris);
			List<ANode> doors = new ArrayList<>();
			for (WingedEdge e : mesh.getEdges()) {
				// A wall is matched by the identity of its two vertices, in either order.
				boolean exit = d_exits.stream().anyMatch(v -> (v[0] == e.base.n1 || v[0] == e.base.n2) && (v[1] == e.base.n1 || v[1] == e.base.n2));
				// Interior edges within one room are not doors. Boundary edges are doors only when
				// they are exits.
				if (exit || (!e.isBoundary() && e.getNode1() != e.getNode2())) {
					ANode door = new ANode(exit ? e.getNode1().name + " exit" : e.getNode1().name + " - " + e.getNode2().name);
					e.data = new EdgeData(door);
					doors.add(door);
				}
			}
			// Rooms come first, then doors.
			List<ANode> nodes = new ArrayList<>(d_rooms);
			nodes.addAll(doors);
			KB kb = new KB(mesh, nodes, doors, elevators, params);
			elevators.init();
			elevators.initTriSearchConnections(mesh.getTris());
			return kb;
		}
	}

	/** The window of property tables: the run's globals, and the first occupant still inside. */
	private static class Tables {
		private final PropertiesTableGlobal d_global = new PropertiesTableGlobal();
		private final PropertiesTableAllFields d_fields = new PropertiesTableAllFields(Occupant.class.getDeclaredFields());
		private final LocallyQuickestTable d_quickest;

		Tables(KB kb) throws Exception {
			d_quickest = new LocallyQuickestTable(kb);
			SwingUtilities.invokeAndWait(() -> {
				JFrame frame = new JFrame("Evacuation");
				frame.setLayout(new GridLayout(3, 1));
				frame.add(new JScrollPane(d_global.getTable()));
				frame.add(new JScrollPane(d_fields.getTable()));
				frame.add(d_quickest.getPanel());
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setSize(900, 800);
				frame.setVisible(true);
			});
		}

		void update(Engine engine) {
			d_global.update(engine);
			List<OccAgent> agents = engine.getKB().getActiveAgents();
			// Null when no one is left; each table is passed null then.
			Occupant first = agents.isEmpty() ? null : agents.get(0).getOcc();
			d_fields.update(first);
			d_quickest.update(first == null ? null : List.of(first));
		}
	}
}
