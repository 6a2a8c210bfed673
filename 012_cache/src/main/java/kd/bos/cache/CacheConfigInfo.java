/*
 * Holds the settings for one local memory cache: per-element timeout, total memory limit,
 * per-element memory limit and a time-to-live flag, each read and written through plain getters
 * and setters.
 */
package kd.bos.cache;

/**
 * 本地缓存配置
 */
public class CacheConfigInfo {

    /**
     * 每个元素的超时时间
     */
    private int timeout;
    /**
     * 缓存总内存大小限制
     */
    private int maxMemSize;
    /**
     * 每个缓存元素的内存大小limit
     */
    private int maxItemSize;

    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true" in any
     * case, so the default is false unless it is set that way; setTimeToLive overrides it per
     * instance.
     */
    private boolean timeToLive = Boolean.getBoolean("cache.local.default.timetolive");

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxMemSize() {
        return maxMemSize;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public boolean isTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }

}
