package kd.bos.db.sharding;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.zk.ZKFactory;

/**
 * Tells every node of the cluster something by a setting: the value is written to the setting in
 * the config centre (&lt;root&gt;&lt;cluster&gt;/config/common/prop/&lt;key&gt;) under a lock, and each node
 * hears the change (ConfigurationUtil.observeChange). The nodes taking part are listed as
 * ephemeral nodes under &lt;root&gt;&lt;cluster&gt;/runtime/xdb_nodes.
 */
public abstract class ZKWatchValueNotifier {
    protected static final Log log = LogFactory.getLog(ZKWatchValueNotifier.class);

    static {
        try {
            CuratorFramework zk = zk();
            String path = nodesPath() + '/' + Instance.getInstanceId();
            if (zk.checkExists().forPath(path) == null) {
                zk.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path);
            }
        } catch (Exception e) {
            log.error("register xdb node failed: " + e.getMessage(), e);
        }
    }

    private static CuratorFramework zk() {
        return ZKFactory.getZKClient(System.getProperty("configUrl"));
    }

    private static String clusterPath() {
        return ZKFactory.getZkRootPath(System.getProperty("configUrl")) + Instance.getClusterName();
    }

    private static String nodesPath() {
        return clusterPath() + "/runtime/xdb_nodes";
    }

    /**
     * The instance ids of the nodes now taking part.
     */
    protected static Set<String> getAllNodes() {
        try {
            return new HashSet<>(zk().getChildren().forPath(nodesPath()));
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    protected static void fireLimit(String lockKey, String watcherKey, String value) {
        DLock lock = DLock.create(lockKey);
        lock.lock();
        try {
            String path = clusterPath() + "/config/common/prop/" + watcherKey;
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            CuratorFramework zk = zk();
            if (zk.checkExists().forPath(path) == null) {
                zk.create().creatingParentsIfNeeded().forPath(path, data);
            } else {
                zk.setData().forPath(path, data);
            }
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        } finally {
            lock.unlock();
        }
    }
}
