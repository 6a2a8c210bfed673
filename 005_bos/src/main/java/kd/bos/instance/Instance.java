package kd.bos.instance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * What this running node is, read from the system properties: the cluster (clusterName), the app
 * (appName), the config apps it reads (configAppName), the apps it serves when apps are split
 * (appSplit, appIds, innerAppIds; comma separated) and how it is deployed (lightweightdeploy,
 * webmserviceinone, debug.instance). The instance id is instanceId where set, else made once
 * from the app name and a random part.
 */
public class Instance {
    private static volatile String instanceId;
    private static final List<String> addedAppIds = new ArrayList<>();
    private static volatile boolean pausedServiceByMonitor;

    private Instance() {
    }

    public static String getClusterName() {
        return System.getProperty("clusterName");
    }

    public static String getAppName() {
        return System.getProperty("appName");
    }

    public static String getInstanceId() {
        String id = System.getProperty("instanceId");
        if (id != null && !id.isEmpty()) {
            return id;
        }
        if (instanceId == null) {
            synchronized (Instance.class) {
                if (instanceId == null) {
                    instanceId = getAppName() + '-' + UUID.randomUUID().toString().substring(0, 8);
                }
            }
        }
        return instanceId;
    }

    /**
     * The config app names, configAppName else appName; never null.
     */
    public static String[] getConfigAppName() {
        String names = System.getProperty("configAppName", getAppName());
        return names == null ? new String[0] : split(names);
    }

    public static boolean isAppSplit() {
        return Boolean.parseBoolean(System.getProperty("appSplit", "false"));
    }

    /**
     * The app ids this node serves (appIds plus those added at run time), or null when none.
     */
    public static synchronized String[] getAppIds() {
        List<String> ids = new ArrayList<>();
        String value = System.getProperty("appIds");
        if (value != null) {
            ids.addAll(Arrays.asList(split(value)));
        }
        for (String id : addedAppIds) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids.isEmpty() ? null : ids.toArray(new String[0]);
    }

    public static synchronized void addAppIds(String appId) {
        if (!addedAppIds.contains(appId)) {
            addedAppIds.add(appId);
        }
    }

    /**
     * The app ids served inside this node's apps (innerAppIds), or null.
     */
    public static String[] getInnerAppIds() {
        String value = System.getProperty("innerAppIds");
        return value == null || value.trim().isEmpty() ? null : split(value);
    }

    public static boolean isLightWeightDeploy() {
        return Boolean.parseBoolean(System.getProperty("lightweightdeploy", "false"));
    }

    public static boolean isWebMserviceInOne() {
        return Boolean.parseBoolean(System.getProperty("webmserviceinone", "false"));
    }

    public static boolean isDebugInstance() {
        return Boolean.parseBoolean(System.getProperty("debug.instance", "false"));
    }

    /**
     * True while the monitor has paused this node's services.
     */
    public static boolean isPausedServiceByMonitor() {
        return pausedServiceByMonitor;
    }

    /**
     * Set when the monitor pauses this node's services (028_ha's ServerManager), cleared on reuse.
     */
    public static void setPausedServiceByMonitor(boolean paused) {
        pausedServiceByMonitor = paused;
    }

    private static String[] split(String value) {
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }
}
