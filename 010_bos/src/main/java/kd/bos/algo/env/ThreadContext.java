package kd.bos.algo.env;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import kd.bos.algo.dataset.store.Store;
import kd.bos.util.ThreadLocals;

/**
 * The stores a thread has open; a store registers when made and leaves when closed, so
 * closeStores() can free what a unit of work left open.
 */
public class ThreadContext {

	private static final ThreadLocal<ThreadContext> current = ThreadLocals.create(ThreadContext::new);

	private final Set<Store> stores = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

	public static ThreadContext getCurrent() {
		return current.get();
	}

	public void addStore(Store store) {
		stores.add(store);
	}

	public void removeStore(Store store) {
		stores.remove(store);
	}

	/**
	 * Closes every store still registered.
	 */
	public void closeStores() {
		Store[] open;
		synchronized (stores) {
			open = stores.toArray(new Store[0]);
			stores.clear();
		}
		for (Store store : open) {
			try {
				store.close();
			} catch (RuntimeException e) {
				kd.bos.util.DisCardUtil.discard();
			}
		}
	}
}
