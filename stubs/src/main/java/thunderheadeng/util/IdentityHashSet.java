/* Small replacement, written for this project, of an outside library (thunderheadeng) that no registry serves. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * A set whose members are compared by identity.
 */
public class IdentityHashSet<E> extends AbstractSet<E> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final IdentityHashMap<E, Boolean> d_map = new IdentityHashMap<>();

	public IdentityHashSet(Collection<? extends E> c) {
		addAll(c);
	}

	@Override
	public boolean add(E e) {
		return d_map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	@Override
	public Iterator<E> iterator() {
		return d_map.keySet().iterator();
	}

	@Override
	public int size() {
		return d_map.size();
	}
}
