package kd.bos.monitor.config;

import java.net.InetAddress;

import kd.bos.instance.Instance;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.SystemProperties;
import kd.bos.util.WebPortUtil;

/**
 * This node as the monitor registers it: cluster, app, instance, address, monitor and web ports
 * (MONITOR_HTTP_PORT, JETTY_WEB_PORT), host name and app ids. Made once.
 */
public class MonitorConfig {
    private static volatile NodeInfo nodeInfo;

    public static NodeInfo getNodeInfo() {
        if (nodeInfo == null) {
            synchronized (MonitorConfig.class) {
                if (nodeInfo == null) {
                    NodeInfo info = new NodeInfo();
                    info.setClusterName(Instance.getClusterName());
                    info.setAppName(Instance.getAppName());
                    info.setConfigAppName(String.join(",", Instance.getConfigAppName()));
                    info.setInstanceId(Instance.getInstanceId());
                    info.setIp(NetAddressUtils.getLocalIpAddress());
                    info.setMonitorPort(SystemProperties.getWithEnv("MONITOR_HTTP_PORT"));
                    info.setWebPort(WebPortUtil.getWebPort("8080"));
                    try {
                        info.setHostName(InetAddress.getLocalHost().getHostName());
                    } catch (Exception e) {
                        info.setHostName(info.getIp());
                    }
                    info.setAppIds(Instance.getAppIds());
                    nodeInfo = info;
                }
            }
        }
        return nodeInfo;
    }
}
