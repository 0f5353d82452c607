package inferno.data2;

/** Debug objects kept per occupant, for the displays. */
public interface IProps {
	/**
	 * Returns what setDbgObj last stored for this occupant and key.
	 */
	Object getDbgObj(Occupant occ, String key);

	void setDbgObj(Occupant occ, String key, Object value);
}
