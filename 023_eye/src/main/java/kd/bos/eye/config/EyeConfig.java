/*
 * Copies the monitor's NodeInfo for this node into an EyeNodeInfo on first call and returns that
 * same object from then on.
 */
package kd.bos.eye.config;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.home.NodeInfo;

/**
 * This node as the eye shows it: the monitor's record of it. Made once.
 */
public class EyeConfig {
    /**
     * Volatile so a thread that reads it as non-null also sees every field set before the
     * assignment below.
     */
    private static volatile EyeNodeInfo nodeInfo;

    public static EyeNodeInfo getNodeInfo() {
        if (nodeInfo == null) {
            synchronized (EyeConfig.class) {
                // Checked again under the lock because two threads can both pass the first check,
                // and only one should build the copy.
                if (nodeInfo == null) {
                    NodeInfo monitorNodeInfo = MonitorConfig.getNodeInfo();
                    EyeNodeInfo info = new EyeNodeInfo();
                    info.setClusterName(monitorNodeInfo.getClusterName());
                    info.setAppName(monitorNodeInfo.getAppName());
                    info.setConfigAppName(monitorNodeInfo.getConfigAppName());
                    info.setInstanceId(monitorNodeInfo.getInstanceId());
                    info.setIp(monitorNodeInfo.getIp());
                    info.setMonitorPort(monitorNodeInfo.getMonitorPort());
                    info.setHostIp(monitorNodeInfo.getHostIp());
                    info.setHostMonitorPort(monitorNodeInfo.getHostMonitorPort());
                    info.setWebPort(monitorNodeInfo.getWebPort());
                    info.setHostName(monitorNodeInfo.getHostName());
                    info.setAppIds(monitorNodeInfo.getAppIds());
                    // Assigned only after all setters have run, so no reader gets a half-filled
                    // object.
                    nodeInfo = info;
                }
            }
        }
        return nodeInfo;
    }
}
