package kd.bos.cache.ehcache;

import java.time.Duration;

import kd.bos.cache.CacheConfigInfo;

import org.ehcache.Cache;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.ExpiryPolicy;

/**
 * A region of local caches held by Ehcache, on the heap. A cache holds at most maxItemSize
 * entries, or else maxMemSize MB, or else 10000 entries; with a timeout (seconds) an entry expires
 * that long after its last use, or after it was written when timeToLive is set.
 */
public class EhcacheSessionlessCache extends LocalSessionCacheRegionManger {

	private static final int DEFAULT_MAX_ITEMS = 10000;

	public EhcacheSessionlessCache(String region) {
		super(region);
	}

	@Override
	protected EhcacheSessionlessCacheWrapper createCache(String name, CacheConfigInfo config) {
		ResourcePoolsBuilder pools;
		if (config.getMaxItemSize() > 0) {
			pools = ResourcePoolsBuilder.heap(config.getMaxItemSize());
		} else if (config.getMaxMemSize() > 0) {
			pools = ResourcePoolsBuilder.newResourcePoolsBuilder().heap(config.getMaxMemSize(), MemoryUnit.MB);
		} else {
			pools = ResourcePoolsBuilder.heap(DEFAULT_MAX_ITEMS);
		}
		ExpiryPolicy<Object, Object> expiry = ExpiryPolicyBuilder.noExpiration();
		if (config.getTimeout() > 0) {
			Duration timeout = Duration.ofSeconds(config.getTimeout());
			expiry = config.isTimeToLive() ? ExpiryPolicyBuilder.timeToLiveExpiration(timeout)
					: ExpiryPolicyBuilder.timeToIdleExpiration(timeout);
		}
		Cache<String, Object> cache = EhcacheFactory.getCacheManager().createCache(name, CacheConfigurationBuilder
				.newCacheConfigurationBuilder(String.class, Object.class, pools).withExpiry(expiry).build());
		return new EhcacheSessionlessCacheWrapper(cache, config);
	}

	@Override
	protected void destroyCache(String name) {
		EhcacheFactory.getCacheManager().removeCache(name);
	}
}
