package inferno.data2;

import java.io.Serializable;

import thunderheadeng.geometry.AABox;

/** A named box of the building, for scripts. */
public class Region implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Nothing here checks that the name is unique.
	 */
	public final String name;
	public final AABox area;

	public Region(String name, AABox area) {
		this.name = name;
		this.area = area;
	}
}
