/*
 * Lookups read only this cache's own per-type map and never fall through to the parent, so a key
 * missing here yields null.
 */
package kd.bos.xdb.cache.executor.temp;

import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.executor.ExecutorCache;
import kd.bos.xdb.util.Closeable;

/**
 * 用于迁表流程的临时cache
 */
public final class MoveShardingDataTempCache extends ExecutorCache {

	public MoveShardingDataTempCache(Cache parent, Closeable onClosed) {
		super(parent, onClosed);
	}

	@Override
	public Object get(String type, Object key) {
		return getTypeMap(type).get(key);
	}

}
