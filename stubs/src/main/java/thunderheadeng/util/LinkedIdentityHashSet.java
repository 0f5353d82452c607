/* Small replacement, written for this project, of an outside library (thunderheadeng) that no registry serves. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set whose members are compared by identity and iterated in insertion order.
 */
public class LinkedIdentityHashSet<E> extends AbstractSet<E> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final LinkedHashSet<Ref<E>> d_set = new LinkedHashSet<>();

	public LinkedIdentityHashSet() {
	}

	@Override
	public boolean add(E e) {
		return d_set.add(new Ref<>(e));
	}

	@Override
	public boolean contains(Object o) {
		return d_set.contains(new Ref<>(o));
	}

	@Override
	public Iterator<E> iterator() {
		Iterator<Ref<E>> it = d_set.iterator();
		return new Iterator<E>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public E next() {
				return it.next().d_obj;
			}

		};
	}

	@Override
	public int size() {
		return d_set.size();
	}

	/** Wraps an object so that equality is identity. */
	private static final class Ref<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		private final T d_obj;

		Ref(T obj) {
			d_obj = obj;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Ref && ((Ref<?>) o).d_obj == d_obj;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(d_obj);
		}
	}
}
