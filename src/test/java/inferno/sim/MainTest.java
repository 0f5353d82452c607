/*
 * Runs whole evacuations built by Main.buildModel. The tests check that upper-floor occupants ride
 * the elevator down and exit only after everyone on the ground floor, that every agent leaves by
 * the Floor 1 lobby exit, and that a car over its nominal load needs a second trip.
 */
package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.data2.ANode;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class MainTest {
	static ANode node(KB kb, String name) {
		return kb.getNodes().stream().filter(n -> n.name.equals(name)).findFirst().orElseThrow();
	}

	/** Runs until all have left; returns the most seen at once in the upper car, adding their names to riders. */
	static int run(KB kb, Set<String> riders) {
		Engine engine = new Engine(kb);
		ANode car = node(kb, "Floor 2 elevator");
		int most = 0;
		// Also stops at the configured end time, so a stalled run fails the assertion below
		// instead of looping forever.
		while (!kb.getActiveAgents().isEmpty() && kb.getCurrentSimTime() < kb.getParams().endTime) {
			engine.step();
			// Anyone ever seen in the Floor 2 elevator room counts as a rider.
			car.getCurrentUsage().forEach(a -> riders.add(a.getName()));
			most = Math.max(most, car.getNumOccupants());
		}
		assertTrue(kb.getActiveAgents().isEmpty());
		assertEquals(kb.getAllAgentsEver().size(), node(kb, "Floor 1 lobby").getExitedVia());
		return most;
	}

	@Test
	void upperOccupantsRideTheElevatorDownAndAllLeaveByTheGroundExit() {
		KB kb = Main.buildModel(4, 2);
		Set<String> riders = new TreeSet<>();
		run(kb, riders);
		assertEquals(Set.of("occ1", "occ2", "occ3", "occ4"), riders);
		double lastGround = 0, firstUpper = Double.POSITIVE_INFINITY;
		for (OccAgent a : kb.getAllAgentsEver()) {
			double t = a.getOcc().exitTime;
			assertTrue(Double.isFinite(t), a.getName());
			if (riders.contains(a.getName())) {
				firstUpper = Math.min(firstUpper, t);
			} else {
				lastGround = Math.max(lastGround, t);
			}
		}
		// Every ground-floor occupant has exited before the first rider does.
		assertTrue(firstUpper > lastGround);
	}

	@Test
	void carTakesAtMostItsNominalLoadSoTheRestWaitForASecondTrip() {
		KB kb = Main.buildModel(8, 0);
		Set<String> riders = new TreeSet<>();
		// At most 6 are in the car at once, yet all 8 ride.
		assertEquals(6, run(kb, riders));
		assertEquals(8, riders.size());
		double[] exits = kb.getAllAgentsEver().stream().mapToDouble(a -> a.getOcc().exitTime).sorted().toArray();
		// The seventh exit comes more than 5 s after the sixth, the gap of the second trip.
		assertTrue(exits[6] > exits[5] + 5, () -> Arrays.toString(exits));
	}
}
