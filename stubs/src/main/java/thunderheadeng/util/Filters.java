/* Small replacement, written for this project, of an outside library (thunderheadeng) that no registry serves. */
package thunderheadeng.util;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Ready-made predicates.
 */
public final class Filters {
	private Filters() {
	}

	/** @return a predicate accepting the members of c, compared by identity */
	public static <T> Predicate<T> accept(Collection<T> c) {
		IdentityHashSet<T> set = new IdentityHashSet<>(c);
		return set::contains;
	}

	public static <T> Predicate<T> acceptAll() {
		return t -> true;
	}

	public static <T> Predicate<T> rejectAll() {
		return t -> false;
	}
}
