package kd.bos.fake.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.fake.redis.ehcache.JedisFakeEhcache;

/**
 * The in-process Redis store of each region (an Ehcache-backed JedisFakeEhcache), made once.
 */
public class JedisFackeFactory {
    private static final Map<String, JedisFake> fakes = new ConcurrentHashMap<>();

    private JedisFackeFactory() {
    }

    public static JedisFake getFake(String region) {
        return fakes.computeIfAbsent(region, JedisFakeEhcache::new);
    }
}
