package kd.bos.script.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A per-thread value that other threads can also list, read and remove; a thread that ends drops
 * its value.
 */
public class ThreadLocalEx<T> {

	private final Map<Thread, T> values = Collections.synchronizedMap(new WeakHashMap<>());

	public T get() {
		return values.get(Thread.currentThread());
	}

	public T get(Thread t) {
		return values.get(t);
	}

	public void set(T value) {
		values.put(Thread.currentThread(), value);
	}

	public void remove() {
		values.remove(Thread.currentThread());
	}

	public void remove(Thread t) {
		values.remove(t);
	}

	/**
	 * The threads holding a value now (a copy).
	 */
	public List<Thread> keys() {
		synchronized (values) {
			return new ArrayList<>(values.keySet());
		}
	}
}
