/*
 * Lists the instance fields from a given field array, sorted by name, and fills in their values by
 * reflection from the first object passed to update.
 */
package inferno.vis;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.PriorityQueue;

import javax.vecmath.Tuple3d;

import thunderheadeng.util.Global;

/**
 * Creates a properties table listing all non-static fields
 * 
 */
public class PropertiesTableAllFields extends AbstractPropertiesTable {

	public PropertiesTableAllFields(Field[] fields) {
		super(fields);
	}

	/**
	 * Makes every field accessible and drops the static ones. It then polls the priority queue so
	 * d_fields and d_properties end up in matching alphabetical order; for example, fields speed,
	 * id and a static COUNT give the rows id and speed.
	 */
	public void initModel(Field[] fields) throws SecurityException, ClassNotFoundException {
		d_fields = fields;
		d_properties = new String[d_fields.length];

		int i = 0;
		PriorityQueue<FieldNamePair> pq = new PriorityQueue<FieldNamePair>();
		for (i = 0; i < d_fields.length; i++) {
			d_fields[i].setAccessible(true);
			if (!Modifier.isStatic(d_fields[i].getModifiers())) {
				pq.add(new FieldNamePair(d_fields[i], d_fields[i].getName()));
			}
		}
		d_fields = new Field[pq.size()];
		d_properties = new String[pq.size()];
		for (i = 0; i < d_fields.length; i++) {
			FieldNamePair pair = pq.poll();
			d_fields[i] = pair.field;
			d_properties[i] = pair.name;
		}

	}

	public void update(List<Object> objs) {
		// A null list or a null first object blanks the value column.
		if (objs == null || objs.get(0) == null) {
			for (int i = 0; i < d_table.getRowCount(); i++) {
				d_table.setValueAt("", i, 1);
			}
			return;
		}

		int i = 0;
		for (Field f : d_fields) {
			Object value;
			try {
				value = f.get(objs.get(0));
				// Doubles go through Global.format and Tuple3d values through
				// AbstractTable.format; other values are shown as they are.
				if (value instanceof Double) {
					value = Global.format((double) value);
				} else if (value instanceof Tuple3d) {
					value = AbstractTable.format((Tuple3d) value);
				}
				d_table.setValueAt(value, i++, 1);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}

	}

}
