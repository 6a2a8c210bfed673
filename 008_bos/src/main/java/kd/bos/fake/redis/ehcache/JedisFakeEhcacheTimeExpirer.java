/*
 * Evicts expired keys from registered Ehcache caches on a background timer started at class load,
 * running every 30 seconds after a 10-second delay; each registered pair links a cache to a map of
 * key to expiry time in epoch milliseconds.
 */
package kd.bos.fake.redis.ehcache;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ehcache.Cache;

/**
 * FakeJedisCommand超期处理
 */
public class JedisFakeEhcacheTimeExpirer {
    /**
     * The copy-on-write list lets registration run while the timer is iterating.
     */
    private static List<Entry> entrys = new CopyOnWriteArrayList<>();
    static {
        Timer timer = new Timer("jedisFakeEhcacheTimerExpier");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                entrys.forEach(entry->{
                    Set<String> removeset = new HashSet<>();
                    entry.map.forEach((k, v) ->{
                        // Expiry 1000 at time 1001 evicts; at time 1000 the key stays until a
                        // later run.
                        if(System.currentTimeMillis()>v){
                            entry.cache.remove(k);
                            removeset.add(k);
                        }
                    });
                    // Keys are removed from the map only after its scan finishes.
                    removeset.forEach(k -> entry.map.remove(k));
                });
            }
        },10000L,30000L);

    }

    /**
     * The caller keeps filling the map afterwards; the timer reads and prunes it.
     */
    public static void registerEntry(Cache<String,Object> cache,Map<String,Long> map){
        entrys.add(new Entry(cache, map));
    }

    static class Entry{
        private Cache<String,Object> cache;
        private Map<String,Long> map;

        Entry(Cache<String,Object> cache,Map<String,Long> map){
            this.cache=cache;
            this.map=map;
        }
    }
}
