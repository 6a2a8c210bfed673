package kd.bos.dlock.curator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

/**
 * The ZooKeeper clients locks are spread over: one per url of the connect string (urls separated
 * by ';'); a key always goes to the same one.
 */
class ZookeeperClientSplit {

    private final List<CuratorFramework> clients = new ArrayList<>();

    ZookeeperClientSplit(String connectString) {
        for (String url : connectString.split(";")) {
            if (!url.trim().isEmpty()) {
                clients.add(ZKFactory.getZKClient(url.trim()));
            }
        }
    }

    CuratorFramework getBalanceClient(String key) {
        return clients.get(Math.floorMod(key.hashCode(), clients.size()));
    }

    List<CuratorFramework> getClients() {
        return clients;
    }
}
