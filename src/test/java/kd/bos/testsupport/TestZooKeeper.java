package kd.bos.testsupport;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * One real ZooKeeper server for the test JVM, in-process on a free loopback port. Starting it sets
 * configUrl and clusterName ("test") so the config client reads this cluster's settings from it,
 * and gives the cluster a log.config (console, INFO) as every program's config centre has one.
 * Tests call start() before anything reads the configuration.
 */
public final class TestZooKeeper {
    public static final String CLUSTER = "test";
    private static String url;

    public static final String CONSOLE_LOG_CONFIG = "<configuration><appender name=\"STDOUT\" "
            + "class=\"ch.qos.logback.core.ConsoleAppender\"><encoder><pattern>%d{HH:mm:ss.SSS} %-5level %logger{36} - %msg%n"
            + "</pattern></encoder></appender><logger name=\"org.apache\" level=\"WARN\"/>"
            + "<root level=\"INFO\"><appender-ref ref=\"STDOUT\"/></root></configuration>";

    private TestZooKeeper() {
    }

    public static synchronized String start() throws Exception {
        if (url == null) {
            File dir = Files.createTempDirectory("zk").toFile();
            ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
            ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
            factory.startup(server);
            url = "127.0.0.1:" + factory.getLocalPort();
            System.setProperty("configUrl", url);
            System.setProperty("clusterName", CLUSTER);
            setCommon("log.config", CONSOLE_LOG_CONFIG);
        }
        return url;
    }

    /**
     * Creates or overwrites a node, with its parents.
     */
    public static void write(String path, String value) throws Exception {
        CuratorFramework client = ZKFactory.getZKClient(start());
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        if (client.checkExists().forPath(path) == null) {
            client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(path, data);
        } else {
            client.setData().forPath(path, data);
        }
    }

    /**
     * Sets a common setting of the test cluster in the config centre.
     */
    public static void setCommon(String key, String value) throws Exception {
        write("/" + CLUSTER + "/config/common/prop/" + key, value);
        // the global configuration hears of the change from its watch, a moment later
        Await.until(() -> value.equals(ConfigurationFactory.getGlobalConfiguration().getProperty(key)), 5000);
    }
}
