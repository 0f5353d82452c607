/* Small replacement, written for this project, of an outside library (thunderheadeng) that no registry serves. */
package thunderheadeng.util;

/**
 * Comparisons with a tolerance.
 */
public final class theUtil {
	private theUtil() {
	}

	/** @return true when a >= b - tol */
	public static boolean ge(double a, double b, double tol) {
		return a >= b - tol;
	}
}
