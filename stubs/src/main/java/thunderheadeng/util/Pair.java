/* Small replacement, written for this project, of an outside library (thunderheadeng) that no registry serves. */
package thunderheadeng.util;

import java.io.Serializable;

/**
 * Two values held together.
 */
public class Pair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;
	public final A v1;
	public final B v2;

	public Pair(A a, B b) {
		v1 = a;
		v2 = b;
	}
}
