/*
 * Writes the room usage output for a whole evacuation, a header and then one frame per step. It
 * checks the header, that remaining plus exited stays 6, that exited never drops, and that the
 * elevator room column peaks at 4.
 */
package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RoomUsageWriterTest {
	@Test
	void writesRoomAndElevatorColumnsWhileAllLeave() {
		KB kb = Main.buildModel(4, 2);
		Engine engine = new Engine(kb);
		RoomUsageWriter writer = new RoomUsageWriter(kb);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes);
		writer.writeHeader(out);
		writer.writeFrame(out, 0);
		while (!kb.getActiveAgents().isEmpty() && kb.getCurrentSimTime() < kb.getParams().endTime) {
			engine.step();
			writer.writeFrame(out, kb.getCurrentSimTime());
		}
		String[] lines = bytes.toString().split("\\R");
		assertEquals("\"time(s)\",\"Remaining (Total)\",\"Exited (Total)\",\"Floor 1 elevator\",\"Floor 1 lobby\",\"Floor 2 lobby\",", lines[0]);
		int exited = 0, maxInCar = 0;
		for (int i = 1; i < lines.length; i++) {
			// Drops the time column and the empty field after the trailing comma, leaving
			// remaining, exited and the three room counts.
			int[] v = Arrays.stream(lines[i].split(",")).skip(1).map(String::trim).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
			assertEquals(5, v.length);
			assertEquals(6, v[0] + v[1]);
			assertTrue(v[1] >= exited);
			exited = v[1];
			maxInCar = Math.max(maxInCar, v[2]);
		}
		assertEquals(6, exited);
		assertEquals(4, maxInCar);
	}
}
