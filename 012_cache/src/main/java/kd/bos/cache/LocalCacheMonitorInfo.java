/*
 * Holds the monitor figures of one local cache; EhcacheSessionlessCacheWrapper.setStatics fills
 * size, hits, misses, maxItemSize and timeout, and leaves region and type to the caller.
 */
package kd.bos.cache;

/**
 * What LocalCacheMonitor shows of one local cache: where it is, its limits and its use.
 */
public class LocalCacheMonitorInfo {

	private String region;
	private String type;
	/**
	 * Counted by walking the cache's entries when the info is filled, not kept as a running total.
	 */
	private long size;
	private long hits;
	private long misses;
	/**
	 * Copied from the cache's CacheConfigInfo; 0 or less means the cache was bounded another way.
	 */
	private int maxItemSize;
	private int timeout;

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getHits() {
		return hits;
	}

	public void setHits(long hits) {
		this.hits = hits;
	}

	public long getMisses() {
		return misses;
	}

	public void setMisses(long misses) {
		this.misses = misses;
	}

	public int getMaxItemSize() {
		return maxItemSize;
	}

	public void setMaxItemSize(int maxItemSize) {
		this.maxItemSize = maxItemSize;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
