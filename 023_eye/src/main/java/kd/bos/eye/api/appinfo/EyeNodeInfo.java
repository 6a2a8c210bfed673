package kd.bos.eye.api.appinfo;

import kd.bos.monitor.home.NodeInfo;

/**
 * A node as the eye shows it: the monitor's node record (also read back from ZooKeeper).
 */
public class EyeNodeInfo extends NodeInfo {
}
