/*
 * Tests how RedisFactory picks a client from the URL and manages it. A plain host:port gives a
 * CommonJedisClient, a comma-separated list a ShardedJedisClient, a "sentinel:" URL a client that
 * writes to the master, and a "cluster:" URL a ClusterJedisClient. TestRedis starts throwaway
 * servers, sentinels and clusters on their own ports. Every key carries a per-instance UUID
 * prefix, so tests that share the server on 6379 don't see each other's keys. Further checks cover
 * a password in the URL, pool metrics, a client that was never closed, tracking and errors for bad
 * URLs.
 */
package kd.bos.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import kd.bos.exception.KDException;
import kd.bos.metric.MetricSystem;
import kd.bos.redis.wrapper.ClusterJedisClient;
import kd.bos.redis.wrapper.CommonJedisClient;
import kd.bos.redis.wrapper.ShardedJedisClient;
import kd.bos.testsupport.TestRedis;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.thread.ThreadLifeCycleManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class RedisFactoryTest {
    private static final TestRedis servers = new TestRedis();
    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own UUID
     * prefix.
     */
    private final String prefix = "redisfactorytest:" + UUID.randomUUID() + ":";

    @BeforeAll
    static void config() throws Exception {
        TestZooKeeper.start();
    }

    @Test
    void standaloneClientIsPooledPerUrl() {
        String key = prefix + "a";
        try (JedisClient client = RedisFactory.getJedisClient("127.0.0.1:6379")) {
            assertInstanceOf(CommonJedisClient.class, client);
            // NX with EX 60 sets the key only if it is absent and gives it a 60-second expiry; the
            // NX set on the next line then returns null and the value stays "1".
            client.set(key, "1", "NX", "EX", 60);
            assertNull(client.set(key, "2", "NX"));
            assertEquals("1", client.get(key));
            assertTrue(client.ttl(key) > 0);
            client.del(key);
        }
    }

    @Test
    void shardedClientSpreadsKeysOverItsServers() throws Exception {
        int a = servers.server();
        int b = servers.server();
        try (JedisClient client = RedisFactory.getJedisClient("127.0.0.1:" + a + ",127.0.0.1:" + b)) {
            assertInstanceOf(ShardedJedisClient.class, client);
            for (int i = 0; i < 20; i++) {
                client.set(prefix + i, String.valueOf(i));
            }
            // keys and dbSize span both shards; the servers are new, so only these 20 keys are
            // counted.
            assertEquals(20, client.keys(prefix + "*").size());
            assertEquals(20L, client.dbSize());
        }
        // Each server holds some of the 20 keys, so they were spread over both shards.
        assertNotEquals(0L, dbSize(a));
        assertNotEquals(0L, dbSize(b));
    }

    @Test
    void sentinelClientWritesToTheMaster() throws Exception {
        int master = servers.server();
        int sentinel = servers.sentinel(master);
        try (JedisClient client = RedisFactory.getJedisClient("sentinel:127.0.0.1:" + sentinel + "/?mastername=mymaster")) {
            client.set(prefix + "s", "v");
        }
        // Reading straight from the master's port shows the write went to the master.
        try (Jedis jedis = new Jedis("127.0.0.1", master)) {
            assertEquals("v", jedis.get(prefix + "s"));
        }
    }

    @Test
    void clusterClientRoutesKeysToTheirSlots() throws Exception {
        int[] ports = servers.cluster(3);
        String url = "cluster:127.0.0.1:" + ports[0] + ",127.0.0.1:" + ports[1] + ",127.0.0.1:" + ports[2];
        try (JedisClient client = RedisFactory.getJedisClient(url)) {
            assertInstanceOf(ClusterJedisClient.class, client);
            for (int i = 0; i < 30; i++) {
                client.set(prefix + i, String.valueOf(i));
            }
            assertEquals("7", client.get(prefix + 7));
            // dbSize sums all three nodes, and getRedisInfo has one entry per node.
            assertEquals(30L, client.dbSize());
            assertEquals(3, client.getRedisInfo().size());
            // Redis Cluster has only database 0, so select is not supported.
            assertThrows(UnsupportedOperationException.class, () -> client.select(1));
        }
        for (int port : ports) {
            assertNotEquals(0L, dbSize(port));
        }
    }

    @Test
    void passwordAndPoolMetricsAndLeftClientsClosedAtUnitEnd() throws Exception {
        int port = servers.server("--requirepass", "s3cret");
        // The password follows the slash after host:port.
        String url = "127.0.0.1:" + port + "/s3cret";
        // The client is never closed; the unit of work wrapped by ThreadLifeCycleManager closes it
        // when run returns.
        Runnable leaky = ThreadLifeCycleManager.wrapRunnable(() -> RedisFactory.getJedisClient(url).set(prefix + "p", "x"));
        leaky.run();
        // the pool is named after the hosts only, and the unit's end gave the forgotten client back
        Object active = MetricSystem.registry(MetricSystem.domain).getGauges().get("redis.pool.127.0.0.1-" + port + ".active").getValue();
        assertEquals(0, active);
        try (JedisClient client = RedisFactory.getJedisClient(url)) {
            assertEquals("x", client.get(prefix + "p"));
        }
    }

    @Test
    void trackerListsClientsUntilClosed() {
        System.setProperty("redis.track.enable", "true");
        try {
            JedisClient client = RedisFactory.getJedisClient("127.0.0.1:6379");
            client.get(prefix + "t");
            // While the client is open, the tracker lists the call as "get#[key]"; after close the
            // prefix is gone from the message.
            assertTrue(RedisTracker.getTrackMessage().contains("get#[" + prefix + "t]"));
            client.close();
            assertFalse(RedisTracker.getTrackMessage().contains(prefix));
        } finally {
            System.clearProperty("redis.track.enable");
        }
    }

    @Test
    void badUrlsFailWithTheCause() throws Exception {
        // A port that is not a number fails while the pool is built.
        KDException bad = assertThrows(KDException.class, () -> RedisFactory.getJedisClient("127.0.0.1:noport"));
        assertTrue(bad.getMessage().contains("Redis pool cannot be built"), bad.getMessage());
        int closed;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so the connect below is refused.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        KDException down = assertThrows(KDException.class, () -> RedisFactory.getJedisClient("127.0.0.1:" + closed));
        assertTrue(down.getMessage().contains("Get JedisClient error: Connection refused"), down.getMessage());
    }

    private static long dbSize(int port) {
        // A direct connection outside RedisFactory counts one server's keys.
        try (Jedis jedis = new Jedis("127.0.0.1", port)) {
            return jedis.dbSize();
        }
    }
}
