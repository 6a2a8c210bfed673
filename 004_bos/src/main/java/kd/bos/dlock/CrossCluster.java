package kd.bos.dlock;

import kd.bos.instance.Instance;

/**
 * The cluster name that lock and id nodes are kept under, so every node of one cluster shares
 * them and other clusters on the same ZooKeeper or Redis do not.
 */
public class CrossCluster {

    private CrossCluster() {
    }

    public static String getClusterNameForPath() {
        return Instance.getClusterName();
    }
}
