package kd.bos.util;

/**
 * Names of apps for messages: an app id's display name is the setting {@code appIdName.<appId>}.
 */
public class PropertiesUtil {

    private PropertiesUtil() {
    }

    /** The app's display name, or null when the app id is null or has none. */
    public static String getAppIdName(String appId) {
        return appId == null ? null : ConfigurationUtil.getString("appIdName." + appId, null);
    }
}
