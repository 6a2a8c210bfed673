package kd.bos.eye.config;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.home.NodeInfo;

/**
 * This node as the eye shows it: the monitor's record of it. Made once.
 */
public class EyeConfig {
    private static volatile EyeNodeInfo nodeInfo;

    public static EyeNodeInfo getNodeInfo() {
        if (nodeInfo == null) {
            synchronized (EyeConfig.class) {
                if (nodeInfo == null) {
                    NodeInfo m = MonitorConfig.getNodeInfo();
                    EyeNodeInfo info = new EyeNodeInfo();
                    info.setClusterName(m.getClusterName());
                    info.setAppName(m.getAppName());
                    info.setConfigAppName(m.getConfigAppName());
                    info.setInstanceId(m.getInstanceId());
                    info.setIp(m.getIp());
                    info.setMonitorPort(m.getMonitorPort());
                    info.setHostIp(m.getHostIp());
                    info.setHostMonitorPort(m.getHostMonitorPort());
                    info.setWebPort(m.getWebPort());
                    info.setHostName(m.getHostName());
                    info.setAppIds(m.getAppIds());
                    nodeInfo = info;
                }
            }
        }
        return nodeInfo;
    }
}
