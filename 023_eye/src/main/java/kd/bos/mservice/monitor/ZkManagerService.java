package kd.bos.mservice.monitor;

import java.util.List;

import org.apache.curator.framework.CuratorFramework;

import kd.bos.monitor.service.MonitorServerService;
import kd.bos.mservice.rpc.dubbo.DubboBeanManager;
import kd.bos.zk.ZKFactory;

/**
 * Takes nodes out of the cluster's registries: this process's RPC services out of the RPC
 * registry, and a host's nodes out of the monitor's node list in ZooKeeper.
 */
public class ZkManagerService {

    public static void doUnRegisterRpc() {
        DubboBeanManager.unExport();
    }

    /**
     * Deletes the monitor nodes (named instanceId(ip)) of the host.
     */
    public static void doUnRegisterMonitor(String host) throws Exception {
        CuratorFramework client = ZKFactory.getZKClient(System.getProperty("configUrl"));
        String path = MonitorServerService.getRootPath();
        if (client.checkExists().forPath(path) == null) {
            return;
        }
        List<String> children = client.getChildren().forPath(path);
        for (String child : children) {
            if (child.endsWith("(" + host + ")")) {
                client.delete().forPath(path + "/" + child);
            }
        }
    }
}
