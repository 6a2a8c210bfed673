package kd.bos.fake.zookeeper;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * The config centre of a one-machine start: a ZooKeeper server in this process on the loopback
 * port embed.zookeeper.port (12192), keeping its data in embed.zookeeper.dir (a folder under the
 * temp dir). When the settings of clusterName are not there yet, it seeds them from the classpath
 * resource kd/bos/fake/zookeeper/default-cluster.properties (each key a common setting). main
 * returns when the server shuts down.
 */
public class EmbedZookeeperService {
    public static final String DEFAULT_SETTINGS = "kd/bos/fake/zookeeper/default-cluster.properties";

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("embed.zookeeper.port", 12192);
        File dir = new File(System.getProperty("embed.zookeeper.dir",
                new File(System.getProperty("java.io.tmpdir"), "embed-zookeeper-" + port).getPath()));
        ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
        factory.startup(server);
        String clusterName = System.getProperty("clusterName");
        if (clusterName != null && !clusterName.isEmpty()) {
            seed(ZKFactory.getZKClient("127.0.0.1:" + port), clusterName);
        }
        factory.join();
    }

    private static void seed(CuratorFramework client, String clusterName) throws Exception {
        if (client.checkExists().forPath(ConfigUtils.getClusterPath(clusterName)) != null) {
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = EmbedZookeeperService.class.getClassLoader().getResourceAsStream(DEFAULT_SETTINGS)) {
            settings.load(in);
        }
        String path = ConfigUtils.getCommonPropertyPath(clusterName);
        for (String key : settings.stringPropertyNames()) {
            client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT)
                    .forPath(path + '/' + key, settings.getProperty(key).getBytes(StandardCharsets.UTF_8));
        }
    }
}
