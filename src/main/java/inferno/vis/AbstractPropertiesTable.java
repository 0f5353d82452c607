/*
 * Builds a two-column Swing table of property names and values for the concrete property views to
 * share. Construction calls the subclass's initModel, which must fill d_properties before the
 * model is built, because the value store is sized from it at that point. Subclasses then push
 * values into column 1 through update. Rows are drawn in alternating colours, and hovering over a
 * cell shows its text as a tooltip.
 */
package inferno.vis;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Creates a properties table
 * 
 */
public abstract class AbstractPropertiesTable {

	/**
	 * The table built in createPropertiesTable; subclasses write values into it with setValueAt.
	 */
	protected JTable d_table;
	private String[] d_columnNames = new String[] { "Property", "Value" };
	/**
	 * Row labels in row order, set by initModel; getRowCount reads its length on every call.
	 */
	protected String[] d_properties;
	protected Field[] d_fields;

	public AbstractPropertiesTable() {
		createPropertiesTable(null);
	}

	public AbstractPropertiesTable(Field[] fields) {
		createPropertiesTable(fields);
	}

	private synchronized void createPropertiesTable(Field[] fields) {
		try {
			initModel(fields);
		} catch (SecurityException | ClassNotFoundException e1) {
			e1.printStackTrace();
		}

		// Backs column 1, sized once from d_properties, so the number of rows must not grow after
		// initModel.
		final Object[] values = new Object[d_properties.length];
		AbstractTableModel model = new AbstractTableModel() {

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				// rowAtPoint returns -1 when the pointer is off the rows, so out-of-range rows
				// give null and the tooltip falls back to an empty string.
				if (rowIndex < 0 || rowIndex >= d_properties.length) {
					return null;
				}
				switch (columnIndex) {
				case 0:
					return d_properties[rowIndex];
				default:
					return values[rowIndex];
				}
			}

			@Override
			public int getRowCount() {
				return d_properties.length;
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
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				// Only the value column is meant to be written; column 0 always comes from
				// d_properties.
				assert columnIndex == 1;

				values[rowIndex] = aValue;
				fireTableCellUpdated(rowIndex, columnIndex);
			}
		};

		final JTable table = new JTable(model) {
			public String getToolTipText(MouseEvent e) {
				Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);
				Object value = getValueAt(rowIndex, colIndex);
				if (value != null) {
					return value.toString();
				} else {
					return "";
				}

			}
		};
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable t, Object aValue, boolean isSelected,
					boolean hasFocus, int row, int column) {

				try {
					Component cellComponent = super.getTableCellRendererComponent(t, aValue, isSelected, hasFocus, row,
							column);
					// Even rows are white and odd rows light blue, so row 3 is blue.
					if (row % 2 == 0) {
						cellComponent.setBackground(Color.white);
					} else {
						cellComponent.setBackground(new Color(0x87CEFA));
					}
					cellComponent.setForeground(Color.black);
					return cellComponent;
				} catch (ConcurrentModificationException e) {
					return null;
				}
			}
		});

		table.getTableHeader().setFont(table.getTableHeader().getFont().deriveFont(Font.BOLD));

		table.setRowSelectionAllowed(true);
		table.setSelectionForeground(new Color(0x1E90FF));
		table.setRowHeight(20);

		d_table = table;
	}

	/**
	 * Must set d_properties, and d_fields where a subclass uses it. It runs from this class's
	 * constructor, before any subclass constructor body.
	 */
	public abstract void initModel(Field[] fields) throws SecurityException, ClassNotFoundException;

	public abstract void update(List<Object> objs);

	/**
	 * Wraps a single object in a one-element list and passes it to update(List).
	 */
	public void update(Object obj) {
		List<Object> objs = new ArrayList<>();
		objs.add(obj);

		update(objs);
	}

	public Component getTable() {
		return d_table;
	}

	/**
	 * Pairs a field with its display name and orders pairs by name alone, so a PriorityQueue of
	 * pairs polls them alphabetically. compareTo casts its argument, so comparing with any other
	 * type throws ClassCastException.
	 */
	public class FieldNamePair implements Comparable<Object> {
		protected Field field;
		protected String name;

		public FieldNamePair(Field f, String name) {
			field = f;
			this.name = name;
		}

		@Override
		public int compareTo(Object o) {
			FieldNamePair other = (FieldNamePair) o;
			return name.compareTo(other.name);
		}
	}

}
