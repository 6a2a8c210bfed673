/*
 * Registers two providers of kd.Monitored under a separate ZooKeeper registry root, each tagged
 * with an instance id. Both instances go into the Redis cluster hash, but only the live one gets a
 * living key, with a 60-second expiry. MonitorThread, enabled through
 * dubbo.registry.monitor.enable, then runs as a daemon until the providers node has one child
 * left. The finally block stops the thread, clears the property, and removes the Redis entries and
 * the live registration the test made.
 */
package kd.bos.mservice.rpc.dubbo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.RegistryFactory;

import java.util.List;
import java.util.UUID;

import kd.bos.mservice.keepalive.LivingKeeperUtils;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * MonitorThread: a provider in the registry whose instance has no living key in Redis is removed
 * (once seen dead twice, with dubbo.registry.monitor.enable), a living one stays, and the dead
 * instance's entry leaves the cluster's living hash.
 */
class MonitorThreadTest {

    @Test
    void removesProvidersOfInstancesNoLongerLiving() throws Exception {
        String zk = TestZooKeeper.start();
        System.setProperty("redis.serversForCache", "127.0.0.1:6379");
        String live = "live" + UUID.randomUUID();
        String dead = "dead" + UUID.randomUUID();
        // A random root keeps this test's registry paths apart from other runs and other tests.
        String root = "/kdubbo/monitor" + UUID.randomUUID();
        // its own registry (Dubbo keeps one per address): localhost rather than the config centre's 127.0.0.1
        Registry registry = ExtensionLoader.getExtensionLoader(RegistryFactory.class).getAdaptiveExtension()
                .getRegistry(URL.valueOf("zookeeper://" + zk.replace("127.0.0.1", "localhost") + "?root=" + root));
        // default.instance.id ties each provider URL to an instance whose living key is checked.
        URL liveUrl = URL.valueOf("dubbo://127.0.0.1:30011/kd.Monitored?default.instance.id=" + live);
        registry.register(liveUrl);
        registry.register(URL.valueOf("dubbo://127.0.0.1:30012/kd.Monitored?default.instance.id=" + dead));
        // The path where the registry keeps the interface's provider URLs under the chosen root.
        String providers = root + "/kd.Monitored/providers";
        CuratorFramework client = ZKFactory.getZKClient(zk);
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // The hash field names the instance's host, and its value is the name of the living
            // key to check.
            jedis.hset(LivingKeeperUtils.clusterKey, "host-" + live, LivingKeeperUtils.PRE + live);
            // The 60-second expiry outlasts the 10-second wait, so the live instance stays living
            // throughout.
            jedis.setex(LivingKeeperUtils.PRE + live, 60, "1");
            // The dead instance is in the hash but has no living key.
            jedis.hset(LivingKeeperUtils.clusterKey, "host-" + dead, LivingKeeperUtils.PRE + dead);
            System.setProperty("dubbo.registry.monitor.enable", "true");
            MonitorThread monitor = new MonitorThread();
            // A daemon thread cannot keep the JVM running if end() is never reached.
            monitor.setDaemon(true);
            monitor.start();
            try {
                // Waits up to 10 seconds, since the dead instance must be seen dead twice before
                // its provider is removed.
                assertTrue(Await.until(() -> children(client, providers).size() == 1, 10000));
                assertTrue(children(client, providers).get(0).contains(live));
                // Removing the dead provider also drops the instance's field from the cluster
                // hash.
                assertFalse(jedis.hexists(LivingKeeperUtils.clusterKey, "host-" + dead));
            } finally {
                monitor.end();
                System.clearProperty("dubbo.registry.monitor.enable");
                jedis.hdel(LivingKeeperUtils.clusterKey, "host-" + live);
                jedis.del(LivingKeeperUtils.PRE + live);
                registry.unregister(liveUrl);
            }
        }
    }

    /**
     * Wraps Curator's checked exception so the lookup can be used inside the Await lambda.
     */
    private static List<String> children(CuratorFramework client, String path) {
        try {
            return client.getChildren().forPath(path);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
