/*
 * Checks that the scripting API finds occupants of a built model by name pattern and by region.
 * "*" stands for any run of characters and "?" for exactly one, and a name without wildcards must
 * match whole. findAll returns matches in name order.
 */
package inferno.sim.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.data2.Region;
import inferno.sim.KB;
import inferno.sim.Main;
import inferno.sim.OccAgent;

import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.AABox;

class AgentsApiTest {
	static List<String> names(List<OccAgent> agents) {
		return agents.stream().map(OccAgent::getName).toList();
	}

	@Test
	void findsAgentsByNamePatternAndRegion() {
		KB kb = Main.buildModel(4, 2);
		AgentsApi.ApiV1 api = new AgentsApi(kb).v1;
		assertEquals("occ1", api.find("occ1").getName());
		assertEquals("occ5", api.find("*5").getName());
		assertEquals(List.of("occ1", "occ2", "occ3", "occ4", "occ5", "occ6"), names(api.findAll("occ?")));
		// A bracketed pattern finds no agent here, so brackets do not select occ1 the way a glob
		// character class would.
		assertNull(api.find("occ[1]"));
		assertNull(api.find("occ"));
		// occ1? asks for a character after occ1, and no agent name has one.
		assertTrue(api.findAll("occ1?").isEmpty());
		// upper lobby row at y 0.5, x 0.5 + 0.6 i: occ3 (x 1.7) is outside by less than its radius
		Region region = new Region("corner", new AABox(new Point3d(0, 0, 3.9), new Point3d(1.6, 1, 4.1)));
		// Only occ1 and occ2 qualify, even though occ3's disc reaches into the box.
		assertEquals(List.of("occ1", "occ2"), names(api.findAll(region)));
	}
}
