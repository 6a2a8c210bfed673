package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.support.AbstractRegistryFactory;
import com.alibaba.dubbo.remoting.zookeeper.ZookeeperClient;
import com.alibaba.dubbo.remoting.zookeeper.ZookeeperTransporter;

import java.util.HashSet;
import java.util.Set;

import kd.bos.util.ConfigurationUtil;

/**
 * The registry side of provider health: the roots of the ZooKeeper registries this node uses
 * (their URL parameter root), a registry client on them, and the MonitorThread that removes
 * providers whose node no longer lives in Redis (run when a living-monitor Redis is configured).
 */
public class DubboHealthManager {
    private static volatile ZookeeperClient zkClient;
    private static MonitorThread monitorThread;

    private DubboHealthManager() {
    }

    public static Set<String> getRootPaths() {
        Set<String> roots = new HashSet<>(2);
        for (Registry registry : AbstractRegistryFactory.getRegistries()) {
            String root = registry.getUrl().getParameter("root");
            if (root != null) {
                roots.add(root);
            }
        }
        return roots;
    }

    public static ZookeeperClient getZkClient() {
        if (zkClient == null) {
            synchronized (DubboHealthManager.class) {
                if (zkClient == null) {
                    Registry registry = AbstractRegistryFactory.getRegistries().iterator().next();
                    URL url = registry.getUrl();
                    zkClient = ExtensionLoader.getExtensionLoader(ZookeeperTransporter.class).getAdaptiveExtension()
                            .connect(url);
                }
            }
        }
        return zkClient;
    }

    static synchronized void startMonitor() {
        if (monitorThread == null && ConfigurationUtil.getString("redis.serversForLivingMonitor",
                ConfigurationUtil.getString("redis.serversForCache", null)) != null) {
            monitorThread = new MonitorThread();
            monitorThread.setName("MserviceMonitorThread");
            monitorThread.setDaemon(true);
            monitorThread.start();
        }
    }
}
