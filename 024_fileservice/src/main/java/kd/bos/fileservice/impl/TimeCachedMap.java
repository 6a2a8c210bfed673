/*
 * Stores values by string key with an expiry time set at put. Expiry is checked only when a key is
 * read, and a stale entry is dropped then.
 */
package kd.bos.fileservice.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map whose entries are forgotten a fixed number of milliseconds after they were put.
 */
public class TimeCachedMap<T> {

    private final long timeout;

    private final Map<String, Entry<T>> map = new ConcurrentHashMap<>();

    public TimeCachedMap(int timeout) {
        this.timeout = timeout;
    }

    public T get(String key) {
        Entry<T> entry = map.get(key);
        if (entry == null) {
            return null;
        }
        // Expiry is inclusive, so with a timeout of 0 a get in the same millisecond as the put
        // already misses.
        if (System.currentTimeMillis() >= entry.expireAt) {
            // The two-argument remove keeps a newer entry that another thread put meanwhile.
            map.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public void put(String key, T value) {
        map.put(key, new Entry<>(value, System.currentTimeMillis() + timeout));
    }

    private static class Entry<T> {
        private final T value;
        private final long expireAt;

        Entry(T value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
