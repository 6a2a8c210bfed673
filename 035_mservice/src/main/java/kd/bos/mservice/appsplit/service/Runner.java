package kd.bos.mservice.appsplit.service;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

/**
 * Keeps this node's entry under a ZooKeeper folder: an ephemeral node (gone with the node's
 * session) holding the given data, made again when missing and rewritten when its data differs.
 * Run periodically.
 */
public class Runner implements Runnable {
    private static final Log log = LogFactory.getLog(Runner.class);

    private final String path;
    private final String nodePath;
    private final String configUrl;
    private final byte[] data;

    public Runner(String path, String nodePath, String configUrl, String data) {
        this.path = path;
        this.nodePath = nodePath;
        this.configUrl = configUrl;
        this.data = data.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void run() {
        try {
            CuratorFramework client = ZKFactory.getZKClient(configUrl);
            Stat stat = client.checkExists().forPath(nodePath);
            if (stat == null) {
                client.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(nodePath, data);
            } else if (!Arrays.equals(data, client.getData().forPath(nodePath))) {
                client.setData().forPath(nodePath, data);
            }
        } catch (Exception e) {
            log.warn("can't keep " + nodePath + " under " + path, e);
        }
    }
}
