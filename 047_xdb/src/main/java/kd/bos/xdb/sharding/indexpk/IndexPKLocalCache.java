/*
 * Stores PK-to-index entries in the cache that CacheContext returns for the current call, under
 * the region tableName + "#PK". Each entry key is the unwrapped PK converted with String.valueOf.
 * Lookups record a HitPKCacheSpan when an ActionMetric is supplied. clear records a
 * ClearPKCacheSpan only when the current collector has action metrics enabled. name is used only
 * by toString.
 */
package kd.bos.xdb.sharding.indexpk;

import java.util.HashMap;
import java.util.Map;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.xpm.metrics.action.ActionMetric;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.ClearPKCacheSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.HitPKCacheSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public final class IndexPKLocalCache implements IndexPKCache{
	
	private static final String cache_key_suffix = "#PK";
    private final String name;

	public IndexPKLocalCache(String name) {
        this.name = name;
    }

    @Override
	public void initCache(String tableName) {
        // initial cache size!
        Cache cc = CacheContext.get().getCurrentCache();
        // The region size comes from XDBConfig.getCachePKSize.
        cc.initCacheSize(tableName + cache_key_suffix,
                XDBConfig.get().getCachePKSize());
    }


	@Override
	public void set(String tableName, long index, Object... pks) {

        Cache cc = CacheContext.get().getCurrentCache();
        
        // Every PK passed in one call is mapped to the same index.
        for(Object pk : pks) {

            // pk 现在是一个list 的 index 主键
            cc.set(tableName + cache_key_suffix, String.valueOf(unwrapPK(pk)), index);
        }
	}

	@Override
	public Long get(ActionMetric actionMetric, String tableName, Object pk) {
        if(actionMetric == null)
            return (Long) CacheContext.get().getCurrentCache().get(tableName + cache_key_suffix, String.valueOf(unwrapPK(pk)));
        Long ret = (Long) CacheContext.get().getCurrentCache().get(tableName + cache_key_suffix, String.valueOf(unwrapPK(pk)));
        // Only hits are recorded; a miss returns null and adds no span.
        if(ret != null)
            actionMetric.stat(new HitPKCacheSpan(tableName, pk, ret.longValue()));
		return ret;
	}

	@Override
	public Map<Object, Long> get(ActionMetric actionMetric, String tableName, Object ...pks) {

		Cache cc = CacheContext.get().getCurrentCache();
		
		Map<Object, Long> ret = new HashMap<>(pks.length);
	
        for(Object pk : pks) {
            // Map keys are the PKs as passed, not their unwrapped form. A cache miss puts a null
            // value under that key.
            ret.put(pk, (Long) cc.get( tableName + cache_key_suffix, String.valueOf(unwrapPK(pk))));
        }

        // A single span covers the whole map, misses included.
        if(actionMetric != null)
            actionMetric.stat(new HitPKCacheSpan(tableName, ret));
		
		return ret;
	}

	@Override
	public void clear(String... tableNames) {
        Cache cc = CacheContext.get().getCurrentCache();
        for(String tableName : tableNames)
		    cc.clear(tableName + cache_key_suffix);

        // Metrics are checked after the regions are cleared, so the clearing happens whether or
        // not action metrics are enabled.
        MetricsCollector mc = MetricsCollector.getCurrent();
        if(mc.isActionMetricEnabled()) {
            mc.actionMetric().stat(new ClearPKCacheSpan(tableNames));
        }
	}

    @Override
    public String toString() {
        return this.name;
    }
}
