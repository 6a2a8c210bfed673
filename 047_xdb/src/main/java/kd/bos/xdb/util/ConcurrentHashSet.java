/*
 * Stores each element as a key mapped to TRUE in a ConcurrentHashMap, so every operation inherits
 * that map's concurrency, and null elements are rejected.
 */
package kd.bos.xdb.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe set backed by the key set of a ConcurrentHashMap.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {
	private final ConcurrentHashMap<E, Boolean> map = new ConcurrentHashMap<>();

	@Override
	public boolean add(E e) {
		// put returns the previous value, so true means the element was absent before this call.
		return map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return map.remove(o) != null;
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}
}
