/*
 * Tests the elevator model inside full simulations: a car's pick-up and discharge cycle, transport
 * links in path search, dispatch within a linked group, re-routing, priority floors, levels not
 * yet in service, doors held for late riders, the nominal load and double-deck discharge. The
 * helpers build floors of lobby and elevator rooms with Main.Layout and attach EvacElevators. They
 * set hall calls and step the Engine until a condition holds, failing once simulated time reaches
 * 100 s.
 */
package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.data2.ANode;
import inferno.data2.ElevatorLevel;
import inferno.data2.EvacElevator;
import inferno.data2.IElevator;
import inferno.data2.IElevator.ElevatorState;
import inferno.data2.Tri;
import inferno.sim.path.PathGen;
import inferno.sim.steering.locallyquickest.LocallyQuickest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class ElevatorModelTest {

	private static ANode room(KB kb, String name) {
		return kb.getNodes().stream().filter(n -> n.name.equals(name)).findFirst().get();
	}

	/**
	 * Takes the node of whichever door edge the room's collection yields first, so it suits rooms
	 * with a single door.
	 */
	private static ANode door(ANode room) {
		return room.getDoorEdges().iterator().next().data.node;
	}

	/**
	 * Gives the seconds until that door next opens for agent a, rounded, or "inf" when no opening
	 * is scheduled. For example, a next opening at 29.4 s at time 20 s gives "9".
	 */
	private static String openIn(KB kb, ANode room, OccAgent a) {
		double dt = door(room).getNextOpenTime(kb, a) - kb.getCurrentSimTime();
		return Double.isInfinite(dt) ? "inf" : Long.toString(Math.round(dt));
	}

	/** Floors at z = 0, 4, ...: a lobby (with an exit below floor exitFloors), then one elevator room per car; shafts[car][floor]. */
	private static ANode[][] shafts(Main.Layout layout, int floors, int cars, int exitFloors) {
		ANode[][] shafts = new ANode[cars][floors];
		for (int f = 0; f < floors; f++) {
			List<String> names = new ArrayList<>(List.of("exit", "L" + f));
			for (int c = 0; c < cars; c++) {
				names.add("E" + c + "_" + f);
			}
			// Floors below exitFloors keep the leading "exit" name; from floor exitFloors up, the
			// names start at the lobby.
			ANode[] row = layout.row(f * Main.FLOOR_H, names.subList(f < exitFloors ? 0 : 1, names.size()).toArray(new String[0]));
			for (int c = 0; c < cars; c++) {
				shafts[c][f] = row[c + 1];
			}
		}
		return shafts;
	}

	/** Level f + 1 on floor f, 5 s of travel per floor from the discharge floor; the top level first available at tTop. */
	private static EvacElevator car(ElevatorModel model, ANode[] shaft, int discharge, double density, double tTop, boolean doubleDeck) {
		EvacElevator e = new EvacElevator("E", shaft[discharge], 2, 2, 1.0, density, shaft[discharge], 5, doubleDeck);
		for (int f = 0; f < shaft.length; f++) {
			// Travel grows by 5 s per floor away from the discharge floor and is passed for both
			// travel arguments. With discharge 0, floor 2 gets 10 s.
			double travel = 5 * Math.abs(f - discharge);
			// Level ids start at 1, so floor f is level f + 1. Only the top floor's level gets
			// tTop as its first available time; the others get 0.
			e.addLevel(new ElevatorLevel(f + 1, shaft[f], f == shaft.length - 1 ? tTop : 0, 2, 2, travel, travel));
		}
		e.endInit();
		model.addElevator(e);
		return e;
	}

	private static void stepUntil(Engine engine, BooleanSupplier done) {
		while (!done.getAsBoolean()) {
			// A condition that never holds ends the test as stuck at 100 s instead of looping
			// forever.
			assertTrue(engine.getKB().getCurrentSimTime() < 100, "stuck");
			engine.step();
		}
	}

	/**
	 * Sets the hall calls and then takes exactly one step, so the assertions that follow see the
	 * model's reaction to those calls alone.
	 */
	private static void callAndStep(Engine engine, EvacElevator e, int... levelIds) {
		for (int id : levelIds) {
			e.getLevel(id).setHallCallActive(true);
		}
		engine.step();
	}

	@Test
	void carriesRidersDownThroughTheCycle() {
		KB kb = Main.buildModel(4, 0);
		Engine engine = new Engine(kb);
		ElevatorModel model = kb.getElevatorModel();
		IElevator e = model.getElevator(0);
		ANode pickup = room(kb, "Floor 2 elevator"), discharge = room(kb, "Floor 1 elevator");
		List<OccAgent> riders = new ArrayList<>(kb.getActiveAgents());
		OccAgent a = riders.get(0);
		List<String> cycle = new ArrayList<>();
		ElevatorState last = null;
		// Records each change of car state together with the seconds until the pickup and
		// discharge doors next open.
		while (!kb.getActiveAgents().isEmpty() && kb.getCurrentSimTime() < 100) {
			if (e.getState() != last) {
				last = e.getState();
				cycle.add(last + " " + openIn(kb, pickup, a) + " " + openIn(kb, discharge, a));
				// The fifth recorded state is the second AT_FLOOR, at the discharge floor; by then
				// every rider must be in the discharge room.
				if (cycle.size() == 5) {
					assertEquals(Set.copyOf(riders), Set.copyOf(discharge.getCurrentUsage()));
				}
			}
			engine.step();
			// Hall calls never stay active after a step.
			for (ElevatorLevel l : e.getLevels()) {
				assertFalse(l.isHallCallActive());
			}
		}
		// The 20 while moving up is the 9 s until the pickup door opens plus the 11 s from pickup
		// to the discharge door opening. At the end the discharge door has no further opening
		// ("inf").
		assertEquals(List.of("READY 9 4", "MOVING_TO_FLOOR 9 20", "AT_FLOOR 0 11", "MOVING_TO_FLOOR 20 9", "AT_FLOOR 11 0", "READY 11 inf"), cycle);
		assertTrue(kb.getActiveAgents().isEmpty());
		assertEquals(4, room(kb, "Floor 1 lobby").getExitedVia());
	}

	@Test
	void transportLinksLeadFromPickupToDischargeDoors() {
		KB kb = Main.buildModel(1, 0);
		ElevatorModel model = kb.getElevatorModel();
		ANode pickup = room(kb, "Floor 2 elevator"), discharge = room(kb, "Floor 1 elevator");
		ElevatorLevel level = pickup.getElevatorLevel();
		// The discharge room comes before the pickup room in this listing.
		assertEquals(List.of(discharge, pickup), List.copyOf(model.getAllElevatorRooms()));
		assertEquals(9, model.getTransportTime(level), 1e-9);
		assertEquals(0, model.getTransportTime(null), 1e-9);
		// The pickup level's transport edges are exactly the discharge room's doors.
		assertEquals(Set.copyOf(discharge.getDoorEdges()), Set.copyOf(model.getTransportEdges(level)));
		List<ANode> reached = new ArrayList<>();
		for (Tri t : kb.getMesh().getTris()) {
			for (PathGen.SearchConnection sc : t.searchConnections) {
				if (sc.transport && t.node == pickup) {
					reached.add(sc.to.node);
				}
				// Every transport connection starts in a triangle of a room that has an elevator
				// level.
				assertTrue(!sc.transport || t.node.getElevatorLevel() != null);
			}
		}
		// Needed so the allMatch below cannot pass on an empty list.
		assertFalse(reached.isEmpty());
		assertTrue(reached.stream().allMatch(n -> n == room(kb, "Floor 1 lobby")));
	}

	@Test
	void linkedGroupSendsOneCarPerCall() {
		Main.Layout layout = new Main.Layout();
		ElevatorModel model = new ElevatorModel();
		ANode[][] shafts = shafts(layout, 3, 2, 1);
		EvacElevator a = car(model, shafts[0], 0, 0.5, 0, false), b = car(model, shafts[1], 0, 0.5, 0, false);
		model.linkElevators(List.of(a, b));
		Engine engine = new Engine(layout.toKB(model, new Params()));
		// A level of b maps back to b, and its transport edges are b's floor-0 room doors, not
		// a's.
		assertEquals(b, model.findElevator(b.getLevel(2)));
		assertEquals(Set.copyOf(shafts[1][0].getDoorEdges()), model.getTransportEdges(b.getLevel(2)));
		// A single call on level 3 goes to a alone, and b stays READY.
		callAndStep(engine, a, 3);
		assertEquals(3, a.getActiveLevel().levelId);
		assertEquals(ElevatorState.READY, b.getState());
		// Repeating level 3 while adding level 2 leaves a on 3 and sends b to 2, so each call gets
		// one car.
		callAndStep(engine, a, 3, 2);
		assertEquals(3, a.getActiveLevel().levelId);
		assertEquals(2, b.getActiveLevel().levelId);
		for (EvacElevator e : List.of(a, b)) {
			assertEquals(ElevatorState.MOVING_TO_FLOOR, e.getState());
			e.getLevels().forEach(l -> assertFalse(l.isHallCallActive()));
		}
	}

	@Test
	void reRoutesOnlyToACallNotYetPassed() {
		// The car runs from its floor-2 start down to level 1. After 30 steps it has not yet
		// passed floor 1, so it takes the level-2 call; after 80 steps it has passed and keeps
		// level 1.
		for (int steps : new int[] { 30, 80 }) {
			Main.Layout layout = new Main.Layout();
			ElevatorModel model = new ElevatorModel();
			EvacElevator e = car(model, shafts(layout, 3, 1, 1)[0], 2, 0.5, 0, false);
			KB kb = layout.toKB(model, new Params());
			Engine engine = new Engine(kb);
			callAndStep(engine, e, 1);
			for (int i = 0; i < steps; i++) {
				engine.step();
			}
			callAndStep(engine, e, 2);
			assertEquals(steps == 30 ? 2 : 1, e.getActiveLevel().levelId);
			if (steps == 30) {
				// level 2's pickup total less the 3.1 s already travelled towards level 1
				assertEquals(9 - 3.1, door(e.getLevel(2).pickupNode).getNextOpenTime(kb, null) - kb.getCurrentSimTime(), 1e-6);
			}
		}
	}

	@Test
	void servesPriorityFloorsFirstThenHigherFloors() {
		Main.Layout layout = new Main.Layout();
		ElevatorModel model = new ElevatorModel();
		ANode[][] shafts = shafts(layout, 3, 2, 1);
		EvacElevator plain = car(model, shafts[0], 0, 0.5, 0, false), prio = car(model, shafts[1], 0, 0.5, 0, false);
		prio.setTopPriorityFloors(List.of(2));
		Engine engine = new Engine(layout.toKB(model, new Params()));
		// Plain's calls are set directly, while prio's come with the step. Prio takes level 2, its
		// priority floor, and plain is left the higher level 3.
		plain.getLevel(2).setHallCallActive(true);
		plain.getLevel(3).setHallCallActive(true);
		callAndStep(engine, prio, 2, 3);
		assertEquals(3, plain.getActiveLevel().levelId);
		assertEquals(2, prio.getActiveLevel().levelId);
	}

	@Test
	void levelOutOfServiceUntilItsFirstAvailableTime() {
		Main.Layout layout = new Main.Layout();
		ElevatorModel model = new ElevatorModel();
		EvacElevator e = car(model, shafts(layout, 2, 1, 1)[0], 0, 0.5, 5.05, false);
		KB kb = layout.toKB(model, new Params());
		Engine engine = new Engine(kb);
		// Before service starts, the pickup door first opens at the level's first available time,
		// 5.05 s, plus 9 s.
		assertEquals(5.05 + 9, door(e.getLevel(2).pickupNode).getNextOpenTime(kb, null), 1e-9);
		// Calls made while time is below 4.95 s must leave the car READY; the call after the loop
		// starts it moving to level 2.
		while (kb.getCurrentSimTime() < 4.95) {
			callAndStep(engine, e, 2);
			assertEquals(ElevatorState.READY, e.getState());
		}
		callAndStep(engine, e, 2);
		assertEquals(ElevatorState.MOVING_TO_FLOOR, e.getState());
		assertEquals(2, e.getActiveLevel().levelId);
	}

	@Test
	void doorsWaitForARiderStillWalkingUp() {
		Main.Layout layout = new Main.Layout();
		ElevatorModel model = new ElevatorModel();
		ANode[][] shafts = shafts(layout, 2, 1, 1);
		EvacElevator e = car(model, shafts[0], 0, 0.5, 0, false);
		KB kb = layout.toKB(model, new Params());
		Main.placeOccupants(kb, new LocallyQuickest(kb), room(kb, "L1"), 2, 1);
		// The second occupant walks at 0.2, so it reaches the car well after the first.
		kb.getActiveAgents().get(1).getOcc().speed = 0.2;
		Engine engine = new Engine(kb);
		stepUntil(engine, e::getDischargeActive);
		assertEquals(2, shafts[0][1].getNumOccupants());
		// Discharge starts with both riders aboard and no sooner than the close delay after the
		// last one entered, so the doors waited for the slow rider.
		assertTrue(kb.getCurrentSimTime() >= shafts[0][1].getTimeLastPersonEntered() + e.getCloseDelay() - 1e-6);
	}

	@Test
	void riderBeyondTheNominalLoadWaitsForTheNextTrip() {
		Main.Layout layout = new Main.Layout();
		ElevatorModel model = new ElevatorModel();
		ANode[][] shafts = shafts(layout, 2, 1, 1);
		// With density 0.25 this car's nominal load comes out at 3, as asserted below, so one of
		// the four riders cannot board.
		EvacElevator e = car(model, shafts[0], 0, 0.25, 0, false);
		KB kb = layout.toKB(model, new Params());
		Main.placeOccupants(kb, new LocallyQuickest(kb), room(kb, "L1"), 4, 1);
		Engine engine = new Engine(kb);
		ANode pickup = shafts[0][1], door = door(pickup);
		stepUntil(engine, () -> e.getState() == ElevatorState.AT_FLOOR);
		engine.step();
		// One step after the car reaches the floor, agents facing a closed pickup door are the
		// ones not let in.
		List<OccAgent> waiting = kb.getActiveAgents().stream().filter(o -> door.isClosed(kb, o)).toList();
		assertEquals(3, e.getNominalLoad());
		assertEquals(1, waiting.size());
		stepUntil(engine, e::getDischargeActive);
		assertEquals(3, pickup.getNumOccupants());
		// The rider left behind is still in L1 when the first trip discharges.
		assertEquals(room(kb, "L1"), waiting.get(0).getOcc().curNode);
		// Ends only when every agent has exited, so the left-behind rider must be carried by a
		// second trip.
		stepUntil(engine, () -> kb.getActiveAgents().isEmpty());
	}

	@Test
	void doubleDeckUpperRidersLeaveThroughTheUpperDischargeFloor() {
		Main.Layout layout = new Main.Layout();
		ElevatorModel model = new ElevatorModel();
		// Four floors with exits on floors 0 and 1, discharge at floor 0, double deck.
		ANode[] shaft = shafts(layout, 4, 1, 2)[0];
		car(model, shaft, 0, 0.5, 0, true);
		KB kb = layout.toKB(model, new Params());
		LocallyQuickest planner = new LocallyQuickest(kb);
		Main.placeOccupants(kb, planner, room(kb, "L2"), 2, 1);
		Main.placeOccupants(kb, planner, room(kb, "L3"), 2, 3);
		stepUntil(new Engine(kb), () -> kb.getActiveAgents().isEmpty());
		// Two occupants leave by each exit floor's lobby, so the upper deck's riders use L1.
		assertEquals(2, room(kb, "L0").getExitedVia());
		assertEquals(2, room(kb, "L1").getExitedVia());
	}
}
