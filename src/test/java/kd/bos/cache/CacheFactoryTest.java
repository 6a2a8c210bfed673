package kd.bos.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.tempfile.DiskTempFileCache;
import kd.bos.cache.tempfile.SplitRedisTempFileCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class CacheFactoryTest {
    private static CacheFactory factory;
    /**
     * JUnit makes a new instance for each test method, so each test gets its own UUID in its keys.
     */
    private final String prefix = "cachetest:" + UUID.randomUUID() + ":";

    @BeforeAll
    static void config() throws Exception {
        TestZooKeeper.start();
        // The server is set before the factory is fetched, since the factory is kept for all
        // tests.
        System.setProperty("redis.serversForCache", "127.0.0.1:6379");
        factory = CacheFactory.getCommonCacheFactory();
    }

    /**
     * Opens its own connection and returns the key's remaining seconds as Redis reports them: -2
     * for a missing key, -1 for one with no expiry.
     */
    private static long ttl(String key) {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            return jedis.ttl(key);
        }
    }

    @Test
    void distributedCacheKeysHashesListsSets() {
        DistributeSessionlessCache cache = factory.getDistributeSessionlessCache("cachetest");
        // Asking again by the same name gives the same instance.
        assertSame(cache, factory.getDistributeSessionlessCache("cachetest"));
        cache.put(prefix + "k", "v", 60);
        assertEquals("v", cache.get(prefix + "k"));
        Map<String, String> hash = new HashMap<>();
        hash.put("a", "1");
        hash.put("b", "2");
        cache.put(prefix + "h", hash, 60); // one Lua script: hash and expiry together
        assertEquals(hash, cache.getAll(prefix + "h"));
        assertTrue(ttl(prefix + "h") > 0);
        // Fields are read in the order asked, and a field the hash lacks comes back as null.
        assertEquals(Arrays.asList("2", null), cache.get(prefix + "h", new String[] {"b", "x"}));
        cache.addList(prefix + "l", new String[] {"a", "b", "c", "d"});
        // Trace: a,b,c,d becomes a,x,y,b,c,d after inserting at index 1, then removing two items
        // from index 2 leaves a,x,c,d.
        cache.insertList(prefix + "l", 1, new String[] {"x", "y"});
        cache.removeListObjects(prefix + "l", 2, 2);
        assertArrayEquals(new String[] {"a", "x", "c", "d"}, cache.getList(prefix + "l"));
        // The result counts only new members: "a" twice adds one member, so 2.
        assertEquals(2, cache.addToSet(prefix + "s", new String[] {"a", "b", "a"}));
        // The 2 with DAYS is the expiry, so n goes to 1 and back to 0: 1 + 0 + 1 = 2.
        assertEquals(2L, cache.inc(prefix + "n", 2, TimeUnit.DAYS) + cache.decr(prefix + "n") + 1);
        // Keys k, h, l, s and n give 5 with the prefix.
        assertEquals(4, cache.getKeysWithPrefix(prefix).size() - 1);
        cache.remove(new String[] {prefix + "k", prefix + "h", prefix + "l", prefix + "s", prefix + "n"});
        assertFalse(cache.contains(prefix + "k"));
    }

    @Test
    void expiryRules() throws Exception {
        DistributeSessionlessCache cache = factory.getDistributeSessionlessCache(false);
        // a negative timeout means the default one
        System.setProperty("redis.defaulttimeout", "77");
        // The default is set just for this put; a TTL above 60 and at most 77 shows the 77 was
        // used.
        cache.put(prefix + "d", "v", -1, TimeUnit.SECONDS);
        System.clearProperty("redis.defaulttimeout");
        assertTrue(ttl(prefix + "d") > 60 && ttl(prefix + "d") <= 77);
        // a key's later writes only note their timeout; the timer sends it within a second or so
        cache.addToSet(prefix + "t", new String[] {"a"}, 100);
        cache.addToSet(prefix + "t", new String[] {"b"}, 500);
        // Just after the second write the TTL still comes from the first; the Await then allows up
        // to 3 seconds for the 500 to land.
        assertTrue(ttl(prefix + "t") <= 100);
        assertTrue(Await.until(() -> ttl(prefix + "t") > 400, 3000));
        cache.remove(new String[] {prefix + "d", prefix + "t"});
    }

    @Test
    void redisFailuresCarryTheirJedisCode() {
        DistributeSessionlessCache cache = factory.getDistributeSessionlessCache();
        cache.put(prefix + "str", "v", 60);
        // Reading a string key as a list fails in Redis with a wrong-type error, which arrives as
        // a KDException that names the command and its arguments.
        KDException wrongType = assertThrows(KDException.class, () -> cache.getList(prefix + "str"));
        assertEquals(BosErrorCode.jedisDataException, wrongType.getErrorCode());
        assertTrue(wrongType.getMessage().contains("command=lrange, args=[" + prefix + "str"), wrongType.getMessage());
        // A different failure, inserting at index 3 of a list that doesn't exist, carries the
        // other code.
        KDException noIndex = assertThrows(KDException.class, () -> cache.insertList(prefix + "none", 3, new String[] {"x"}));
        assertEquals(BosErrorCode.jedisUnkownException, noIndex.getErrorCode());
        cache.remove(prefix + "str");
    }

    @Test
    void localRegionCachesBoundExpireAndShowInTheMonitor() throws Exception {
        String region = "r" + UUID.randomUUID();
        CacheConfigInfo small = new CacheConfigInfo();
        small.setMaxItemSize(2);
        // At most two items are kept, so five puts leave two or fewer.
        LocalMemoryCache cache = factory.$getOrCreateLocalMemoryCache(region, "small", small);
        assertSame(cache, factory.$getLocalMemoryCache(region, "small"));
        assertNull(factory.$getLocalMemoryCache(region, "other"));
        for (int i = 0; i < 5; i++) {
            cache.put("k" + i, i);
        }
        // k4 was put last and is read back as the one hit; "none" is the one miss.
        cache.get("k4");
        cache.get("none");
        // The region name is random, so this cache is the only one the monitor lists for it.
        LocalCacheMonitorInfo info = LocalCacheMonitor.getCaches(region).get(0);
        assertEquals("small", info.getType());
        assertTrue(info.getSize() <= 2);
        assertEquals(1, info.getHits());
        assertEquals(1, info.getMisses());
        LocalCacheMonitor.clearCache(region, "small");
        assertFalse(cache.contains("k4"));

        CacheConfigInfo shortLived = new CacheConfigInfo();
        // Entries live one second from their put; the Await gives up to 3 seconds for the value to
        // go.
        shortLived.setTimeout(1);
        shortLived.setMaxMemSize(1);
        shortLived.setTimeToLive(true);
        LocalMemoryCache ttl = factory.$createOrReplaceLocalMemoryCache(region, "ttl", shortLived);
        ttl.put("k", "v");
        assertEquals("v", ttl.get("k"));
        assertTrue(Await.until(() -> ttl.get("k") == null, 3000));
        assertThrows(KDException.class, () -> factory.$getOrCreateLocalMemoryCache(null, "x"));
    }

    @Test
    void tempFilesInRedisSplitAndOnDisk() throws Exception {
        // 1200 KiB of seeded random bytes, the same on every run, so a corrupted round trip shows
        // up.
        byte[] big = new byte[1200 * 1024];
        new Random(1).nextBytes(big);
        TempFileCache redis = factory.getTempFileCache();
        String id = redis.put(new ByteArrayInputStream("hello".getBytes()), 60);
        assertArrayEquals("hello".getBytes(), redis.getInputStream(id).readAllBytes());
        redis.remove(id);
        assertNull(redis.getInputStream(id));
        try {
            // Each getTempFileCache call picks its type from this property; with it unset, the
            // first cache above was used.
            System.setProperty("tempfile.cachetype", "splitRedis");
            TempFileCache split = factory.getTempFileCache();
            assertInstanceOf(SplitRedisTempFileCache.class, split);
            String bigId = split.put(new ByteArrayInputStream(big), 60);
            assertArrayEquals(big, split.getInputStream(bigId).readAllBytes());
            split.remove(bigId);
            System.setProperty("tempfile.cachetype", "disk");
            TempFileCache disk = factory.getTempFileCache();
            assertInstanceOf(DiskTempFileCache.class, disk);
            String kept = disk.put(new ByteArrayInputStream(big), 60);
            // A file put with timeout 0 no longer exists after the short sleep, while the
            // 60-second one still reads back whole.
            String gone = disk.put(new ByteArrayInputStream(big), 0);
            Thread.sleep(10);
            assertArrayEquals(big, disk.getInputStream(kept).readAllBytes());
            assertFalse(disk.exists(gone));
            disk.remove(kept);
        } finally {
            System.clearProperty("tempfile.cachetype");
        }
    }

    @Test
    void fifoQueue() {
        // Polling removes items in the order added: one poll gives a, a poll of up to 5 gives the
        // two left, and the queue ends empty.
        FIFOCache fifo = factory.getFIFOCache();
        fifo.add(prefix + "q", "a", "b", "c");
        assertEquals("a", fifo.poll(prefix + "q"));
        List<String> rest = fifo.poll(prefix + "q", 5);
        assertEquals(Arrays.asList("b", "c"), rest);
        assertEquals(0, fifo.size(prefix + "q"));
    }
}
