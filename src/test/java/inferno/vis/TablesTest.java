/*
 * Runs a six-occupant model for five steps and checks the three display tables. The global table
 * shows step count and agent count. The all-fields table lists Occupant fields sorted, skips
 * serialVersionUID and blanks its values on null. The LocallyQuickest table lists an occupant's
 * candidate targets, highlights and bolds the best one, and shows a single empty row when given
 * null.
 */
package inferno.vis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.data2.Occupant;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Main;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class TablesTest {

	@Test
	void tablesShowTheRunningModel() {
		KB kb = Main.buildModel(4, 2);
		Engine engine = new Engine(kb);
		for (int i = 0; i < 5; i++) {
			engine.step();
		}

		PropertiesTableGlobal global = new PropertiesTableGlobal();
		global.update(engine);
		JTable g = (JTable) global.getTable();
		// The first row holds the five steps just run.
		assertEquals(5, g.getValueAt(0, 1));
		assertEquals(kb.getActiveAgents().size(), g.getValueAt(1, 1));
		assertEquals(8, g.getValueAt(7, 1));

		Occupant occ6 = kb.getActiveAgents().stream().filter(a -> a.getName().equals("occ6")).findFirst().get().getOcc();
		Occupant occ1 = kb.getActiveAgents().get(0).getOcc();
		PropertiesTableAllFields fields = new PropertiesTableAllFields(Occupant.class.getDeclaredFields());
		fields.update(occ6);
		JTable f = (JTable) fields.getTable();
		List<String> names = new ArrayList<>();
		for (int r = 0; r < f.getRowCount(); r++) {
			names.add((String) f.getValueAt(r, 0));
		}
		// Rows come out sorted by field name.
		assertEquals(names.stream().sorted().toList(), names);
		assertFalse(names.contains("serialVersionUID"));
		assertEquals("occ6", f.getValueAt(names.indexOf("name"), 1));
		// Doubles are shown as text with two decimals.
		assertEquals("1.30", f.getValueAt(names.indexOf("speed"), 1));
		assertEquals(AbstractTable.format(occ6.loc), f.getValueAt(names.indexOf("loc"), 1));
		// A null occupant keeps the rows but blanks every value cell.
		fields.update((Object) null);
		for (int r = 0; r < f.getRowCount(); r++) {
			assertEquals("", f.getValueAt(r, 1));
		}

		LocallyQuickestTable lq = new LocallyQuickestTable(kb);
		JTable t = lq.d_table;
		JLabel label = (JLabel) ((JPanel) lq.getPanel()).getComponent(0);
		lq.update(List.of(occ6));
		// occ6 has two candidate targets, one row each.
		assertEquals(2, t.getRowCount());
		assertEquals("Showing results for: occ6", label.getText());
		int best = (Integer) t.getClientProperty("HIGHLIGHTED_ROW");
		assertEquals(kb.getProps().getDbgObj(occ6, "LOCQUICKEST_BEST"), t.getValueAt(best, 0));
		// Column 7 holds the total time; the highlighted best row must be the cheaper one and the
		// only bold one.
		assertTrue(total(t, best) < total(t, 1 - best));
		assertTrue(bold(t, best));
		assertFalse(bold(t, 1 - best));

		lq.update(List.of(occ1));
		assertEquals(1, t.getRowCount());
		assertEquals(0, t.getClientProperty("HIGHLIGHTED_ROW"));

		// Null leaves one row of null cells and a label with an empty name.
		lq.update(null);
		assertEquals(1, t.getRowCount());
		for (int c = 0; c < t.getColumnCount(); c++) {
			assertNull(t.getValueAt(0, c));
		}
		assertEquals("Showing results for: ", label.getText());
		assertFalse(bold(t, 0));
	}

	private static double total(JTable t, int row) {
		return Double.parseDouble((String) t.getValueAt(row, 7));
	}

	private static boolean bold(JTable t, int row) {
		// Draws the cell through the table's own renderer, so the font checked is the one actually
		// shown.
		return t.prepareRenderer(t.getCellRenderer(row, 0), row, 0).getFont().isBold();
	}
}
