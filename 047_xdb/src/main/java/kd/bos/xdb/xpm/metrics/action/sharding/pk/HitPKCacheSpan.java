/*
 * Records PK indexes served from the cache, either for a single PK or for a whole map of them.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import java.util.Map;

/**
 * PK indexes found in the cache.
 */
public class HitPKCacheSpan {
	private final String tableName;
	private final Object hits;

	public HitPKCacheSpan(String tableName, Object pk, long index) {
		this.tableName = tableName;
		// A single hit is kept as the text pk=index, for example 42=3, which matches how a map
		// prints its entries.
		this.hits = pk + "=" + index;
	}

	public HitPKCacheSpan(String tableName, Map<Object, Long> pkIndexMap) {
		this.tableName = tableName;
		this.hits = pkIndexMap;
	}

	@Override
	public String toString() {
		return "hit pk cache " + tableName + ' ' + hits;
	}
}
