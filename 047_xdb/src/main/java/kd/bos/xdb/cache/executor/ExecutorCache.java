package kd.bos.xdb.cache.executor;

import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.tx.TXCache;
import kd.bos.xdb.util.Closeable;

/**
 * The cache of one XDB execution: reads through to its parent, hands its entries on when closed.
 */
public class ExecutorCache extends TXCache {

	public ExecutorCache(Cache parent, Closeable onClosed) {
		super(parent, onClosed);
	}
}
