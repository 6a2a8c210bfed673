package kd.bos.config.client.util;

import kd.bos.zk.ZKFactory;

/**
 * Paths of a cluster's settings in the config centre, under the root of configUrl:
 * {@code <root><cluster>/config/common/prop} for settings every app reads,
 * {@code <root><cluster>/config/<app>/prop} for one app's settings and
 * {@code <root><cluster>/config/<app>/service} for the services it provides or consumes.
 */
public class ConfigUtils {
    private ConfigUtils() {
    }

    public static String getClusterPath(String clusterName) {
        return ZKFactory.getZkRootPath(System.getProperty("configUrl")) + clusterName + "/config";
    }

    public static String getCommonPropertyPath(String clusterName) {
        return getClusterPath(clusterName) + "/common/prop";
    }

    public static String getAppPropertyPath(String clusterName, String appName) {
        return getClusterPath(clusterName) + '/' + appName + "/prop";
    }

    public static String getAppServicePath(String clusterName, String appName) {
        return getClusterPath(clusterName) + '/' + appName + "/service";
    }
}
