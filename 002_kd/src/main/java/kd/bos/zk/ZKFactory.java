package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * ZooKeeper clients by config url. A url is "host:port[,host:port...][/root]": the part before the
 * first '/' is the ensemble address, the rest the root path under which every cluster keeps its
 * nodes. One started client is shared per address.
 */
public class ZKFactory {
    public static final Map<String, CuratorFramework> poolMap = new ConcurrentHashMap<>();

    private ZKFactory() {
    }

    public static CuratorFramework getZKClient(String url) {
        String address = getZkAddress(url);
        return poolMap.computeIfAbsent(address, a -> {
            CuratorFramework client = CuratorFrameworkFactory.builder().connectString(a)
                    .retryPolicy(new ExponentialBackoffRetry(1000, 3)).connectionTimeoutMs(15000)
                    .sessionTimeoutMs(60000).build();
            client.start();
            return client;
        });
    }

    public static String getZkAddress(String url) {
        if (url == null) {
            throw new IllegalArgumentException("zookeeper url is null");
        }
        int i = url.indexOf('/');
        return i < 0 ? url.trim() : url.substring(0, i).trim();
    }

    /**
     * The root path, always starting and ending with '/': "h:2181" gives "/", "h:2181/kd" gives
     * "/kd/".
     */
    public static String getZkRootPath(String url) {
        if (url == null) {
            return "/";
        }
        int i = url.indexOf('/');
        if (i < 0) {
            return "/";
        }
        String root = url.substring(i).trim();
        return root.endsWith("/") ? root : root + '/';
    }
}
