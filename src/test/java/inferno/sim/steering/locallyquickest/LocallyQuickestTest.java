/*
 * Checks how LocallyQuickest picks a local target. An occupant takes the nearer door until a queue
 * there makes the other door quicker, closed doors are dropped, an upstairs route is timed through
 * the elevator, and an exit in the room is taken directly. Choices are read from the debug objects
 * the planner stores per occupant, and each is checked against the path's next door.
 */
package inferno.sim.steering.locallyquickest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.data2.ANode;
import inferno.data2.ITimeEstimate;
import inferno.data2.WingedEdge;
import inferno.sim.ElevatorModel;
import inferno.sim.KB;
import inferno.sim.Main;
import inferno.sim.OccAgent;
import inferno.sim.Params;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.Estimate;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.ISeek;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetInfo;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LocallyQuickestTest {
	private static WingedEdge door(ANode room, ANode to) {
		for (WingedEdge e : room.getDoorsOutOfRoom()) {
			if (e.getAdjNode(room) == to) {
				return e;
			}
		}
		// Fails the test when the room has no door to the given node.
		throw new AssertionError("no door " + room.name + " to " + to);
	}

	private static OccAgent occ(KB kb, String name) {
		return kb.getActiveAgents().stream().filter(a -> a.getName().equals(name)).findFirst().orElseThrow();
	}

	private static WingedEdge chosen(KB kb, OccAgent a) {
		LocalDoorTarget best = (LocalDoorTarget) kb.getProps().getDbgObj(a.getOcc(), "LOCQUICKEST_BEST");
		// The recorded best target must agree with the door the occupant's path actually heads
		// for.
		assertSame(best.door, Estimate.nextDoor(a.getPathFollow()));
		return best.door;
	}

	@Test
	void takesTheNearerDoorUnlessItsQueueMakesItSlower() {
		Main.Layout layout = new Main.Layout();
		ANode[] rooms = layout.row(0, "exit", "A", "R", "B", "exit");
		KB kb = layout.toKB(new ElevatorModel(), new Params());
		LocallyQuickest planner = new LocallyQuickest(kb);
		WingedEdge toA = door(rooms[1], rooms[0]), toB = door(rooms[1], rooms[2]);
		Main.placeOccupants(kb, planner, rooms[1], 3, 1);
		OccAgent occ3 = occ(kb, "occ3");
		// With only three occupants, occ3 takes the door from A straight to the exit.
		assertSame(toA, chosen(kb, occ3));

		// Closing toB while placing occ4 to occ23 makes them all queue at toA; the door is
		// reopened afterwards.
		toB.data.node.setClosed(new ITimeEstimate.FutureFixed(null, 1));
		Main.placeOccupants(kb, planner, rooms[1], 20, 4);
		toB.data.node.setClosed(null);
		// occ3 now has queue position 10 at the exit door.
		assertEquals(10, kb.getPathEstimates().getQueue(toA).getQueue(toA.getDir(rooms[0])).getQueuePosition(occ3, 0));
		// Replanning occ3 in A now picks toB, the door to R.
		planner.setRoom(rooms[1], occ3);
		assertSame(toB, chosen(kb, occ3));
		List<ISeek> seeks = occ3.getPathFollow().getPath().seeks;
		// A door target ends the path with a DoorSeek.
		assertTrue(seeks.get(seeks.size() - 1) instanceof DoorSeek);
	}

	@Test
	void tailsClosedDoorsElevatorsAndExitsInTheRoom() {
		Main.Layout layout = new Main.Layout();
		ANode[] rooms = layout.row(0, "exit", "A", "B", "R", "C", "exit");
		KB kb = layout.toKB(new ElevatorModel(), new Params());
		LocallyQuickest planner = new LocallyQuickest(kb);
		WingedEdge toB = door(rooms[2], rooms[1]), toC = door(rooms[2], rooms[3]);
		Main.placeOccupants(kb, planner, rooms[2], 1, 1);
		OccAgent near = occ(kb, "occ1");
		assertSame(toC, chosen(kb, near));
		toC.data.node.setClosed(new ITimeEstimate.FutureFixed(null, 1));
		// A closed door yields no local path.
		assertNull(new LocalDoorTarget(toC).getLocalPath(kb, near, pc -> pc.edge != toC, null, null));
		planner.setRoom(rooms[2], near);
		assertSame(toB, chosen(kb, near));
		List<?> costs = (List<?>) kb.getProps().getDbgObj(near.getOcc(), "LOCQUICKEST_TARGETCOSTS");
		// Only the open door is costed once toC is closed.
		assertEquals(1, costs.size());

		kb = Main.buildModel(1, 0);
		OccAgent up = occ(kb, "occ1");
		ANode lobby2 = up.getOcc().curNode;
		Map<?, ?> infos = (Map<?, ?>) kb.getProps().getDbgObj(up.getOcc(), "LOCQUICKEST_TARGETINFO");
		// A new LocalDoorTarget for the same door finds the stored entry, so targets compare by
		// their door.
		TargetInfo info = (TargetInfo) infos.get(new LocalDoorTarget(lobby2.getDoorsOutOfRoom().iterator().next()));
		assertEquals(2, info.tailInfo.transportLevel.levelId);
		ElevatorModel em = kb.getElevatorModel();
		assertEquals(9, em.getTransportTime(info.tailInfo.transportLevel), 1e-9);
		// Tail time is the walking distance at the occupant's speed plus the 9 s elevator
		// transport.
		assertEquals(info.tailInfo.dist / up.getOcc().speed + 9, info.getTailTime(em, up.getOcc()), 1e-9);
		assertTrue(info.tailInfo.dist > 3.5 && info.tailInfo.dist < 6, "tail " + info.tailInfo.dist);

		// On the ground floor the occupant's room holds an exit, so the path ends at it with no
		// door seeks.
		kb = Main.buildModel(0, 1);
		OccAgent ground = occ(kb, "occ1");
		List<ISeek> seeks = ground.getPathFollow().getPath().seeks;
		ISeek last = seeks.get(seeks.size() - 1);
		assertTrue(last instanceof ExitSeek);
		assertTrue(((ExitSeek) last).exit.isExit());
		assertSame(((ExitSeek) last).exit, chosen(kb, ground));
		assertFalse(seeks.stream().anyMatch(s -> s instanceof DoorSeek));
	}
}
