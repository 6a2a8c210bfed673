/*
 * Starts the one-machine ZooKeeper service's main on a daemon thread, passing its port, data
 * folder and cluster name as system properties, then polls until the new cluster's seeded
 * log.config node holds a console appender. It restores the saved system properties afterwards.
 */
package kd.bos.fake.zookeeper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Properties;

import kd.bos.service.mcserverhandler.ZKUtils;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.Http;

import org.junit.jupiter.api.Test;

/**
 * The one-machine config centre: ZooKeeper in-process on embed.zookeeper.port, its new cluster
 * seeded with the default settings.
 */
class EmbedZookeeperServiceTest {

    @Test
    void startsOnThePortAndSeedsTheNewCluster() throws Exception {
        // The copy is restored in the finally block, so the port, folder and clusterName set here
        // do not leak into later tests of the same JVM.
        Properties saved = (Properties) System.getProperties().clone();
        int port = Http.freePort();
        String url = "127.0.0.1:" + port;
        try {
            System.setProperty("embed.zookeeper.port", String.valueOf(port));
            System.setProperty("embed.zookeeper.dir", Files.createTempDirectory("embedzk").toString());
            System.setProperty("clusterName", "seeded");
            Thread server = new Thread(() -> {
                try {
                    EmbedZookeeperService.main(null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // As a daemon, the server thread cannot keep the test JVM alive after the run.
            server.setDaemon(true);
            server.start();
            assertTrue(Await.until(() -> {
                try {
                    // Read errors while the server is still starting count as not ready yet.
                    // Await.until gives up after 15 seconds.
                    return ZKUtils.getZkData(url, "/seeded/config/common/prop/log.config").contains("ConsoleAppender");
                } catch (Exception e) {
                    return false;
                }
            }, 15000));
        } finally {
            System.setProperties(saved);
        }
    }
}
