package kd.bos.xdb.cache;

import kd.bos.xdb.cache.executor.ExecutorCache;
import kd.bos.xdb.cache.executor.temp.MoveShardingDataTempCache;
import kd.bos.xdb.cache.tx.TXCache;

/**
 * The thread's current cache: the innermost one opened on the thread, else the process-wide root.
 */
public final class CacheContext {
	private static final Cache root = new RootCache();
	private static final ThreadLocal<CacheContext> th = ThreadLocal.withInitial(CacheContext::new);
	private Cache current;

	public static CacheContext get() {
		return th.get();
	}

	public Cache getCurrentCache() {
		return current == null ? root : current;
	}

	/**
	 * A cache for one execution, current until closed; its entries then go to its parents.
	 */
	public Cache createExecutorCache() {
		Cache parent = getCurrentCache();
		Cache c = new ExecutorCache(parent, () -> restore(parent));
		current = c;
		return c;
	}

	/**
	 * A cache for one transaction, current until closed; its entries reach the parents on close
	 * unless it was rolled back.
	 */
	public Cache createTXCache() {
		Cache parent = getCurrentCache();
		Cache c = new TXCache(parent, () -> restore(parent));
		current = c;
		return c;
	}

	/**
	 * A cache of its own, reading nothing from the parents, for moving sharded rows.
	 */
	public Cache createMoveShardingDataTempCache() {
		Cache parent = getCurrentCache();
		Cache c = new MoveShardingDataTempCache(parent, () -> restore(parent));
		current = c;
		return c;
	}

	private void restore(Cache parent) {
		current = parent == root ? null : parent;
	}

	private static final class RootCache extends AbstractCache {
		@Override
		public Object get(String type, Object key) {
			return getTypeMap(type).get(key);
		}

		@Override
		public void remove(String type, Object key) {
			getTypeMap(type).remove(key);
		}

		@Override
		public void clear(String type) {
			maps.remove(type);
		}

		@Override
		public void clearAll() {
			maps.clear();
		}

		@Override
		public void close() {
		}
	}
}
