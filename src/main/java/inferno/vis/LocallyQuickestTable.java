/*
 * Shows how the locally-quickest steering scored each candidate local target for one selected
 * occupant, using debug objects that the knowledge base's props hold under four keys. update
 * fetches those objects. When the target infos, evaluations and best target are all present,
 * addRows rebuilds one row per target-info entry. addRow fills the eight columns, marks the best
 * target's row in the "HIGHLIGHTED_ROW" client property and advances d_rowIndex. A null list
 * clears the rows and the label, which names the occupant shown above the scrolling table.
 */
package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.steering.locallyquickest.ILocalTarget;
import inferno.sim.steering.locallyquickest.LocallyQuickest.AdditionalTimeEstType;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetCostComparer;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetEval;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import thunderheadeng.util.Global;

public class LocallyQuickestTable extends AbstractTable {

	private KB d_kb;
	private String d_selectedAgentName;
	private JPanel d_panel = new JPanel(new BorderLayout());
	private JLabel d_label = new JLabel("Showing results for: ");
	/**
	 * Next row addRow writes. It is reset to 0 when a target-info map is found and incremented
	 * once per row.
	 */
	private int d_rowIndex; // current row index when displaying tc

	public LocallyQuickestTable(KB kb) {
		d_kb = kb;

		d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));
		d_panel.add(d_label, BorderLayout.NORTH);
		d_panel.add(new JScrollPane(d_table), BorderLayout.CENTER);
	}

	@Override
	public void initModel(String fields) throws SecurityException, ClassNotFoundException {
		// Eight columns, in the order addRow writes them with columnIndex 0 to 7.
		d_columnNames = new String[] { "local target", "global target", 
				"local dist", "global dist", "total dist", "local time", "global time", "total time" };
		// One empty row until data arrives.
		d_values = new Object[1][d_columnNames.length];
	}

	@SuppressWarnings("unchecked")
	@Override
	public void update(List<Object> objs) {
		// The first list element must be an Occupant. The target costs are optional, but the other
		// three debug objects must all be present for rows to be rewritten; otherwise the previous
		// contents stay.
		if (objs != null) {
			IProps props = d_kb.getProps(); // get the dbg props

			// obtain data structures from the props table
			Occupant o = (Occupant) objs.get(0);
			Map<ILocalTarget, TargetInfo> tis = null;
			List<TargetCostComparer> tccs = null;
			Map<ILocalTarget, TargetEval> evals = null;
			ILocalTarget bestTarget = null;

			Object dbgObj = props.getDbgObj(o, "LOCQUICKEST_TARGETCOSTS");
			if (dbgObj != null) {
				tccs = (List<TargetCostComparer>) dbgObj;
			}
			
			// obtain the target info data structure
			dbgObj = props.getDbgObj(o, "LOCQUICKEST_TARGETINFO");
			if (dbgObj != null) {
				tis = (Map<ILocalTarget, TargetInfo>) dbgObj;
				// Rows are rewritten from the top whenever a fresh target-info map is found.
				d_rowIndex = 0;
			}

			dbgObj = props.getDbgObj(o, "LOCQUICKEST_TARGETEVALS");
			if (dbgObj != null) {
				evals = (Map<ILocalTarget, TargetEval>) dbgObj;
			}

			dbgObj = props.getDbgObj(o, "LOCQUICKEST_BEST");
			if (dbgObj != null) {
				bestTarget = (ILocalTarget) dbgObj;
			}

			// display the information in the table
			if (tis != null && bestTarget != null && evals != null) {
				addRows(o, tis, tccs, bestTarget, evals);
				d_selectedAgentName = o.name;
				updateLabel();
			}

			d_table.repaint();
		} else {
			// clear the existing values
			d_values = new Object[1][d_columnNames.length];
			// -1 means no row is highlighted.
			d_table.putClientProperty("HIGHLIGHTED_ROW", -1);
			d_tableModel.fireTableDataChanged();
			d_selectedAgentName = "";
			updateLabel();
			d_table.repaint();
		}
	}

	private void addRows(Occupant o, Map<ILocalTarget, TargetInfo> tis,
			List<TargetCostComparer> tccs,
			ILocalTarget bestTarget, Map<ILocalTarget, TargetEval> evals) {
		// Clears the previous highlight and resizes storage to one row per target-info entry. Rows
		// follow the map's iteration order.
		d_table.putClientProperty("HIGHLIGHTED_ROW", -1);
		d_values = new Object[tis.size()][d_columnNames.length];

		for (Entry<ILocalTarget, TargetInfo> entry : tis.entrySet()) {
			addRow(o, entry.getKey(), entry.getValue(),
					findTcc(entry.getKey(), tccs), bestTarget,
					evals.get(entry.getKey()));
		}
	}

	private TargetCostComparer findTcc(ILocalTarget target,
			List<TargetCostComparer> tccs) {
		// A missing list or an unmatched target gives null, which makes addRow fall back to the
		// evaluation's path length.
		if (tccs == null) {
			return null;
		}

		for (TargetCostComparer t : tccs) {
			if (t.target.equals(target)) {
				return t;
			}
		}
		return null;
	}

	private void
			addRow(Occupant o, ILocalTarget target, TargetInfo ti, 
					TargetCostComparer tcc, ILocalTarget bestTarget, TargetEval eval) {
		// highlight the best target
		if (target.equals(bestTarget)) {
			d_table.putClientProperty("HIGHLIGHTED_ROW", d_rowIndex);
		}

		int columnIndex = 0;
		d_table.setValueAt(target, d_rowIndex, columnIndex++);
		d_table.setValueAt(ti.target, d_rowIndex, columnIndex++);
		
		// With cost data, each time is taken twice: once with no additional estimate and once with
		// TRANSPORT_DOOR. The v1 and v2 halves of each local estimate are labelled q and t in the
		// cell.
		if (tcc != null) {
			double totalTime = tcc.localTimeEst.getTotalTimeEst(AdditionalTimeEstType.NONE);
			double totalTimeQueue = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.NONE).v1;
			double totalTimeTravel = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.NONE).v2;
			
			double totalTimeWithTransportation = tcc.localTimeEst.getTotalTimeEst(AdditionalTimeEstType.TRANSPORT_DOOR);
			double totalTimeTransportQueue = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.TRANSPORT_DOOR).v1;
			double totalTimeTransport = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.TRANSPORT_DOOR).v2;
			
			d_table.setValueAt(Global.format(tcc.localDist), d_rowIndex, columnIndex++);
			d_table.setValueAt(Global.format(ti.tailInfo.dist), d_rowIndex, columnIndex++);
			d_table.setValueAt(Global.format(tcc.localDist + ti.tailInfo.dist), d_rowIndex, columnIndex++);
			// The elevator variant is appended only when it changes the total. For example, a
			// total of 12 (q 4, t 8) and a transport total of 20 (q 10, t 10) give "12 (q: 4, t:
			// 8) [elev: 20 (q: 10, t: 10)]", with digits as Global.format renders them.
			if (totalTime != totalTimeWithTransportation) {
				d_table.setValueAt(
						Global.format(totalTime) + " (q: " 
							+ Global.format(totalTimeQueue) + ", t: " 
							+ Global.format(totalTimeTravel) + ")" + 
						" [elev: " + Global.format(totalTimeWithTransportation) + " (q: " 
								+ Global.format(totalTimeTransportQueue) + ", t: " 
								+ Global.format(totalTimeTransport) + ")" + "]", 
						d_rowIndex, columnIndex++);
			} else {
				d_table.setValueAt(
						Global.format(totalTime) + " (q: " 
								+ Global.format(totalTimeQueue) + ", t: " 
								+ Global.format(totalTimeTravel) + ")", 
						d_rowIndex, columnIndex++);
			}
			d_table.setValueAt(
					Global.format(ti.getTailTime(d_kb.getElevatorModel(), o)),
					d_rowIndex, columnIndex++);
			// The total-time column adds the tail time to the estimate without transport, not to
			// the elevator variant.
			d_table.setValueAt(
					Global.format(totalTime
							+ ti.getTailTime(d_kb.getElevatorModel(), o)), d_rowIndex,
					columnIndex++);
		} else {
			// Without cost data, the local distance is the evaluation's path-length estimate,
			// written unformatted, and both the local and total time show "NA".
			d_table.setValueAt(eval.pathLenEst, d_rowIndex, columnIndex++);
			d_table.setValueAt(Global.format(ti.tailInfo.dist), d_rowIndex, columnIndex++);
			d_table.setValueAt(eval.pathLenEst + ti.tailInfo.dist, d_rowIndex, columnIndex++);

			d_table.setValueAt("NA", d_rowIndex, columnIndex++);
			d_table.setValueAt(Global.format(ti.getTailTime(d_kb.getElevatorModel(), o)), d_rowIndex, columnIndex++);
			d_table.setValueAt("NA", d_rowIndex, columnIndex++);
		}

		// Fired after each row so the view picks up the new cells.
		d_tableModel.fireTableDataChanged();
		d_rowIndex++;
	}

	private void updateLabel() {
		String text = "Showing results for: " + d_selectedAgentName;
		d_label.setText(text);
	}

	public Component getPanel() {
		return d_panel;
	}
}
