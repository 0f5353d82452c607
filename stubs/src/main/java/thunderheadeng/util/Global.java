/* Small replacement, written for this project, of an outside library (thunderheadeng) that no registry serves. */
package thunderheadeng.util;

import java.util.Locale;

/**
 * Number formatting for display.
 */
public final class Global {
	private Global() {
	}

	/** @return d with two decimals, English locale */
	public static String format(double d) {
		return String.format(Locale.ENGLISH, "%.2f", d);
	}
}
