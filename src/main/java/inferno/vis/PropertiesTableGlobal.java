/*
 * Shows nine simulation-wide values for an Engine: its current time step, the active agent count,
 * averages from the occupant statistics and the mesh's element counts.
 */
package inferno.vis;

import inferno.sim.Engine;
import inferno.sim.KB;

import java.lang.reflect.Field;
import java.util.List;

import thunderheadeng.util.Global;

/**
 * Creates a properties table of global simulation values
 * 
 */
public class PropertiesTableGlobal extends AbstractPropertiesTable {

	/**
	 * The row labels are fixed, so the fields argument is ignored; the default constructor passes
	 * null here.
	 */
	public void initModel(Field[] fields) {
		d_properties = new String[] { "Current time step", "Active agents count",
				"Avg. max cont. reduced movement speed time (s)", "Avg. total reduced movement speed time (s)",
				"Avg. exit time (s)", "Mesh: number of vertices", "Mesh: number of edges", "Mesh: number of triangles",
				"Mesh: number of boundary edges" };
	}

	/**
	 * The first element must be an Engine. The nine writes run in label order, so the i-th
	 * setValueAt call fills the row of the i-th label.
	 */
	public void update(List<Object> objs) {
		Engine eng = (Engine) objs.get(0);
		KB kb = eng.getKB();
		int i = 0;
		d_table.setValueAt(eng.getCurrentTimeStep(), i++, 1);
		d_table.setValueAt(kb.getActiveAgents().size(), i++, 1);
		d_table.setValueAt(Global.format(kb.getOccStats().getSlowTimeMcStats(kb).avg), i++, 1);
		d_table.setValueAt(Global.format(kb.getOccStats().getSlowTimeTotalStats(kb).avg), i++, 1);
		d_table.setValueAt(Global.format(kb.getOccStats().getExitTimeStats(kb).avg), i++, 1);
		d_table.setValueAt(kb.getMesh().getVerts().length, i++, 1);
		d_table.setValueAt(kb.getMesh().getEdges().length, i++, 1);
		d_table.setValueAt(kb.getMesh().getTris().length, i++, 1);
		d_table.setValueAt(kb.getMesh().getBoundaryEdges().length, i++, 1);
	}

}
