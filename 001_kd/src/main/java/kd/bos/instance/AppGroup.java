package kd.bos.instance;

import kd.bos.util.ConfigurationUtil;

/**
 * App groups for gray releases. A node registers its services and queues under its group
 * ("appgroup.APPID", else "appgroup", else defaultGroup); "appgroup.main.APPID" names the group
 * that serves production for the app. A node whose group is not the main one is a gray node.
 */
public class AppGroup {
    public static final String DEFAULT_GROUP = "defaultGroup";

    private AppGroup() {
    }

    public static String getRegistyAppGroup(String appId) {
        return ConfigurationUtil.getString("appgroup." + appId, ConfigurationUtil.getString("appgroup", DEFAULT_GROUP));
    }

    public static String getMainAppGroup(String appId) {
        return ConfigurationUtil.getString("appgroup.main." + appId, DEFAULT_GROUP);
    }

    /** This node's group for the app while it is a gray one, else null. */
    public static String getCurrentGrayAppGroup(String appId) {
        String group = getRegistyAppGroup(appId);
        return group.equals(getMainAppGroup(appId)) ? null : group;
    }

    /** The listener hears, for each of this node's apps, when its group becomes or stops being the main one. */
    public static void registGroupListener(MainGroupChangeListener listener) {
        String[] appIds = Instance.getAppIds();
        if (appIds == null) {
            return;
        }
        for (String appId : appIds) {
            boolean[] main = {getCurrentGrayAppGroup(appId) == null};
            ConfigurationUtil.observeChange("appgroup.main." + appId, (key, value) -> {
                String group = getRegistyAppGroup(appId);
                boolean nowMain = group.equals(value == null ? DEFAULT_GROUP : value.toString());
                if (nowMain != main[0]) {
                    main[0] = nowMain;
                    if (nowMain) {
                        listener.grayToProductionNode(appId, group);
                    } else {
                        listener.productionToEliminateNode(appId, group);
                    }
                }
            });
        }
    }
}
