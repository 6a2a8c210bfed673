package kd.bos.mq.broadcast;

import java.util.HashSet;
import java.util.Set;

/**
 * The apps that have a broadcast of their own: mq.broadcast.appids, comma separated.
 */
public class Configure {
    private Configure() {
    }

    public static Set<String> getSupportBroadcastAppids() {
        Set<String> appIds = new HashSet<>();
        String value = System.getProperty("mq.broadcast.appids");
        if (value != null) {
            for (String appId : value.split(",")) {
                if (!appId.trim().isEmpty()) {
                    appIds.add(appId.trim());
                }
            }
        }
        return appIds;
    }
}
