/*
 * Checks steering in single-row models. It covers which behaviour SteerUtil builds from the
 * power-law system property, the reactive_steering switch and group membership. It compares the
 * power-law avoidance force with its closed form, checks the predicted heading along a seek path,
 * and checks that a grouped occupant waits for its group. The helpers share one pattern: model
 * places occupants, withPowerlaw scopes the property, stage moves an agent, and steer runs one
 * steering step.
 */
package inferno.sim.steering;

import static org.junit.jupiter.api.Assertions.*;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.geom.Inter;
import inferno.sim.ElevatorModel;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Main;
import inferno.sim.OccAgent;
import inferno.sim.Params;
import inferno.sim.path.ISeek;
import inferno.sim.path.Path;
import inferno.sim.path.WaypointSeek;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.powerlaw.PowerLawNavigateMesh;
import inferno.sim.steering.simple.Arrive;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import thunderheadeng.util.Filters;

class SteeringTest {
	/** A row of rooms along x from an exit at x=0, one occupant placed in each room given. */
	private static KB model(boolean powerlaw, int rooms, int... occsIn) {
		Main.Layout layout = new Main.Layout();
		// copyOf trims or pads the room names to rooms + 1 entries, so one room gives {exit, A}
		// and two give {exit, A, B}.
		ANode[] nodes = layout.row(0, Arrays.copyOf(new String[] { "exit", "A", "B" }, rooms + 1));
		KB kb = layout.toKB(new ElevatorModel(), new Params());
		LocallyQuickest planner = new LocallyQuickest(kb);
		for (int i = 0; i < occsIn.length; i++) {
			// The lambda needs an effectively final copy of the loop index.
			int n = i;
			withPowerlaw(powerlaw, () -> {
				// Each occupant goes into room occsIn[n] and takes number n + 1, so names run
				// occ1, occ2, ... in argument order.
				Main.placeOccupants(kb, planner, nodes[occsIn[n]], 1, n + 1);
				return null;
			});
		}
		return kb;
	}

	/**
	 * Only the property's presence is set here, with an empty value. The finally block puts back
	 * the earlier value, or clears it, even when make throws, so no test leaks the switch into
	 * another.
	 */
	private static <T> T withPowerlaw(boolean on, Supplier<T> make) {
		String old = System.getProperty("powerlaw");
		try {
			if (on) {
				System.setProperty("powerlaw", "");
			} else {
				System.clearProperty("powerlaw");
			}
			return make.get();
		} finally {
			if (old == null) {
				System.clearProperty("powerlaw");
			} else {
				System.setProperty("powerlaw", old);
			}
		}
	}

	private static OccAgent stage(KB kb, int i, double x, double y, double vx, double vy) {
		OccAgent a = kb.getActiveAgents().get(i);
		a.getOcc().loc = new Point3d(x, y, 0);
		// The triangle is looked up again for the new location so that mesh queries match the
		// moved position.
		a.getOcc().tri = kb.getMesh().getTri(a.getOcc().loc);
		a.getOcc().vel = new Vector3d(vx, vy, 0);
		return a;
	}

	private static Vector3d steer(KB kb, OccAgent a) throws LostException {
		ISteeringBehavior b = a.getBehavior();
		// Builds a fresh seek curve and steers with every filter accepting, keeping only the
		// resulting velocity.
		return b.steer(kb, a, b.generateSeekCurve(kb, a), Filters.acceptAll()).vel;
	}

	@Test
	void seekSteerKindFollowsSwitches() {
		KB kb = model(false, 1, 0);
		OccAgent a = kb.getActiveAgents().get(0);
		IPathPlanner planner = a.getPathFollow().getPathPlanner();
		Supplier<ISteeringBehavior> seek = () -> SteerUtil.newSeekSteer(kb, a, planner);
		a.getOcc().occupantGroup = "g";
		// With reactive steering on, the property alone chooses between the power-law and the
		// plain mesh navigator.
		assertInstanceOf(PowerLawNavigateMesh.class, withPowerlaw(true, seek));
		assertInstanceOf(NavigateMesh.class, withPowerlaw(false, seek));
		kb.getParams().reactive_steering = false;
		assertInstanceOf(RegroupPlanner.RegroupPlannerMoveToGoal.class, withPowerlaw(false, seek));
		a.getOcc().occupantGroup = null;
		// Exact class equality rules out subclasses such as the regroup variant once the group is
		// cleared.
		assertEquals(MoveToGoal.class, withPowerlaw(false, seek).getClass());
		// Simple steering must use the second supplier; the first fails if it is ever called.
		assertInstanceOf(Arrive.class, SteerUtil.newIdleSteer(kb, a, () -> fail("seek made for simple steering"), () -> null));
		kb.getParams().reactive_steering = true;
		assertInstanceOf(NavigateMesh.class, withPowerlaw(false, seek));
		// Reactive steering is the reverse: the first supplier is used and the second fails if
		// touched.
		assertInstanceOf(NavigateMesh.class, SteerUtil.newIdleSteer(kb, a, () -> null, () -> fail("tp source made for reactive steering")));
	}

	@Test
	void powerLawTurnsAwayFromOthersAndWalls() throws LostException {
		KB kb = model(true, 1, 0, 0, 0);
		// a and b close head-on along x at 2.6 m/s with a 0.2 m lateral offset; c walks toward the
		// wall at y 0 from 0.4 m.
		OccAgent a = stage(kb, 0, 1.5, 1.4, 1.3, 0), b = stage(kb, 1, 2.5, 1.6, -1.3, 0);
		OccAgent c = stage(kb, 2, 2, 0.4, 0, -1.3);
		for (OccAgent[] pair : new OccAgent[][] { { a, b }, { b, a } }) {
			Vector3d alone = steer(kb, pair[0]);
			Vector3d turn = steer(kb, pair[0]);
			turn.sub(alone);
			Vector3d toOther = new Vector3d(pair[1].getPos());
			toOther.sub(pair[0].getPos());
			// The change in velocity must point away from the other agent, giving a negative dot
			// product.
			assertTrue(turn.dot(toOther) < 0, pair[0] + " turned " + turn);
			// 0.01 of the other's push, for the time to contact of two 0.23 m discs
			Vector3d w = new Vector3d(pair[1].getPos()), v = new Vector3d(pair[0].getVel());
			w.sub(pair[0].getPos());
			v.sub(pair[1].getVel());
			// Solving |w - v t| = r gives vv t² - 2 wv t + (ww - r²) = 0. For a and b, w = (1,
			// 0.2), v = (2.6, 0), vv = 6.76, wv = 2.6 and ww - r² ≈ 0.828, so d ≈ 1.077.
			double r = 0.23f + 0.23f, vv = v.dot(v), wv = w.dot(v), d = Math.sqrt(wv * wv - vv * (w.dot(w) - r * r));
			// The earlier root is the contact time: (2.6 - 1.077) / 6.76 ≈ 0.225 s.
			double tau = (wv - d) / vv;
			// v(1 - wv/d) + w·vv/d gives the direction of the push; its length, times push(tau) /
			// (vv tau²), gives the full force.
			v.scale(1 - wv / d);
			w.scale(vv / d);
			v.add(w);
			assertEquals(0.01 * push(tau) / (vv * tau * tau) * v.length(), turn.length(), 1e-6);
		}
		// the step adds 0.01 of the seek force, (desired - vel) / 0.54, and of the wall's push
		Vector3d seek = MoveToGoal.getDesiredVel(c.getBehavior().generateSeekCurve(kb, c).curve, c.getOcc(), kb);
		seek.sub(c.getVel());
		Vector3d wall = steer(kb, c);
		wall.sub(c.getVel());
		// Multiplying by 100 undoes the 0.01 weight, and subtracting seek / 0.54 leaves only the
		// wall's push.
		wall.scaleAdd(100, wall, Inter.scale(seek, -1 / 0.54));
		// c's disc edge is 0.4 - 0.23 = 0.17 m from the wall and closes at 1.3 m/s, so t ≈ 0.131
		// s.
		double t = (0.4 - 0.23) / 1.3;
		assertEquals(push(t) / (1.3 * t * t), wall.y, 1e-6, "pushed off the wall");
	}

	/** The power law's push at a collision time t, with its horizon of 3 s and strength 11. */
	private static double push(double t) {
		// At tau ≈ 0.225 this gives 11 · e^-0.075 · (8.88 + 0.33) ≈ 94.
		return 11 * Math.exp(-t / 3) * (2 / t + 1.0 / 3);
	}

	@Test
	void predictDirFollowsSeekPoints() {
		KB kb = model(false, 1, 0);
		OccAgent me = stage(kb, 0, 0.5, 1, 0, 0);
		Point3d[] pts = { new Point3d(1, 1, 0), new Point3d(3, 2, 0), new Point3d(3, 0, 0) };
		List<ISeek> seeks = new ArrayList<>();
		for (Point3d p : pts) {
			seeks.add(new WaypointSeek(new TriPoint(kb.getMesh().getTri(p), p), null));
		}
		PathFollow pf = me.getPathFollow();
		pf.setPath(new Path(seeks));
		// The default heading runs from the current seek (1, 1) to the next (3, 2), not from the
		// agent.
		assertDir(2, 1, SteerUtil.getPredictDir(kb, me, pf));
		// A reach of 5 passes both remaining points (about 2.24 m + 2 m), so the heading goes from
		// (1, 1) to the end at (3, 0).
		assertDir(2, -1, SteerUtil.getPredictDir(kb, me, pf, 5));
		pf.advance();
		// After one advance the heading runs from (3, 2) straight down to (3, 0).
		assertDir(0, -1, SteerUtil.getPredictDir(kb, me, pf));
		pf.advance();
		// On the last seek it is measured from the agent at (0.5, 1) to (3, 0).
		assertDir(2.5, -1, SteerUtil.getPredictDir(kb, me, pf));
	}

	private static void assertDir(double x, double y, Vector3d dir) {
		Vector3d want = new Vector3d(x, y, 0);
		want.normalize();
		// The expected value is normalised, so the result must be a unit vector within 1e-9 in
		// each component.
		assertTrue(want.epsilonEquals(dir, 1e-9), want + " != " + dir);
	}

	@Test
	void groupedOccupantWaitsForMemberLeftBehind() {
		KB kb = model(false, 2, 0, 1);
		OccAgent a = kb.getActiveAgents().get(0), b = kb.getActiveAgents().get(1);
		Point3d start = new Point3d(a.getPos());
		for (OccAgent o : List.of(a, b)) {
			o.getOcc().occupantGroup = "g";
			// Behaviours are rebuilt after the group is set, with power law off.
			o.setBehavior(withPowerlaw(false, () -> SteerUtil.newSeekSteer(kb, o, o.getPathFollow().getPathPlanner())));
		}
		Engine engine = new Engine(kb);
		engine.step();
		engine.step();
		// a, placed in the exit room, stays still and in place while b is still in the other room.
		assertEquals(0, a.getVel().length(), 1e-12);
		assertEquals(start, a.getPos());
		assertTrue(b.getVel().length() > 0, "the member behind walks on");
		// The 10 s simulated-time cap keeps the loop finite if the two never come within regroup
		// distance.
		while (a.getPos().distance(b.getPos()) > RegroupPlanner.REGROUP_DIST && kb.getCurrentSimTime() < 10) {
			engine.step();
		}
		engine.step();
		assertTrue(a.getVel().length() > 1, "walks once together");
	}
}
