/*
 * Keeps values by long key together with the time each was put. A get treats an entry past the
 * expiry as absent and drops it, and every put first sweeps out all expired entries.
 */
package kd.bos.mq.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values by long key that expire a given number of seconds after they were put.
 */
public class TimeCacheMap<V> {
    private final long expireMillis;
    private final Map<Long, Entry<V>> map = new ConcurrentHashMap<>();

    public TimeCacheMap(int expireSeconds) {
        // A 30-second expiry gives 30000 ms, and an entry exactly 30000 ms old still counts as
        // live, since the checks use strictly greater.
        this.expireMillis = expireSeconds * 1000L;
    }

    public V get(long key) {
        Entry<V> e = map.get(key);
        if (e == null) {
            return null;
        }
        if (System.currentTimeMillis() - e.time > expireMillis) {
            // The two-argument remove drops the key only while it still maps to this entry, so a
            // newer value put meanwhile stays.
            map.remove(key, e);
            return null;
        }
        return e.value;
    }

    public void put(long key, V value) {
        long now = System.currentTimeMillis();
        map.values().removeIf(e -> now - e.time > expireMillis);
        map.put(key, new Entry<>(value, now));
    }

    public void remove(long key) {
        map.remove(key);
    }

    private static class Entry<V> {
        final V value;
        final long time;

        Entry(V value, long time) {
            this.value = value;
            this.time = time;
        }
    }
}
