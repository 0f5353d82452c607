package inferno.vis;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.vecmath.Tuple3d;

import thunderheadeng.util.Global;

/**
 * A table over the array d_values with headers d_columnNames, both set by subclasses. The row whose
 * index is in the table's client property "HIGHLIGHTED_ROW" is drawn highlighted.
 */
public abstract class AbstractTable {

	protected JTable d_table;
	protected AbstractTableModel d_tableModel;
	protected String[] d_columnNames;
	protected Object[][] d_values;

	public AbstractTable() {
		try {
			// Runs before the model exists and before any subclass field initializer, so initModel
			// must not rely on subclass fields.
			initModel(null);
		} catch (SecurityException | ClassNotFoundException e) {
			e.printStackTrace();
		}

		// The model reads the fields on every call, since update() may replace d_values.
		d_tableModel = new AbstractTableModel() {
			@Override
			public int getRowCount() {
				return d_values.length;
			}

			@Override
			public int getColumnCount() {
				return d_columnNames.length;
			}

			@Override
			public String getColumnName(int col) {
				return d_columnNames[col];
			}

			@Override
			public Object getValueAt(int row, int col) {
				// Rows outside d_values give null instead of throwing; the column index is not
				// checked.
				return row >= 0 && row < d_values.length ? d_values[row][col] : null;
			}

			@Override
			public void setValueAt(Object value, int row, int col) {
				d_values[row][col] = value;
				fireTableCellUpdated(row, col);
			}
		};

		d_table = new JTable(d_tableModel);
		d_table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				// The default renderer hands back one shared component, so the font and background
				// are set again for every cell, not only for the highlighted row.
				Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
				Object h = t.getClientProperty("HIGHLIGHTED_ROW");
				// Only an Integer matches; with no property or any other value, no row is
				// highlighted.
				boolean highlighted = h instanceof Integer && (Integer) h == row;
				c.setFont(highlighted ? c.getFont().deriveFont(Font.BOLD) : t.getFont());
				// Selected rows keep the selection colour, but a highlighted one is still bold.
				if (!isSelected) {
					c.setBackground(highlighted ? new Color(0xFFF59D) : t.getBackground());
				}
				return c;
			}
		});
	}

	/** Sets d_columnNames and d_values; called once by the constructor with null. */
	public abstract void initModel(String fields) throws SecurityException, ClassNotFoundException;

	public abstract void update(List<Object> objs);

	/** @return "(x, y, z)" with each coordinate formatted by {@link Global#format(double)} */
	public static String format(Tuple3d t) {
		return "(" + Global.format(t.x) + ", " + Global.format(t.y) + ", " + Global.format(t.z) + ")";
	}
}
