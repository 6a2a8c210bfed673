package kd.bos.util;

import java.util.Arrays;

/**
 * What this cluster knows about its apps: the app ids deployed alone (on nodes of their own) are
 * listed in the setting {@code mservice.deployalone.appids} (comma separated).
 */
public class AppUtils {

    public static boolean isDeployAloneApp(String appId) {
        String appIds = System.getProperty("mservice.deployalone.appids");
        if (appId == null || appIds == null || appIds.trim().isEmpty()) {
            return false;
        }
        return Arrays.stream(appIds.split(",")).map(String::trim).anyMatch(appId::equalsIgnoreCase);
    }
}
