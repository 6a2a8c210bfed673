/*
 * Decides whether the current node serves a given app id, based on the app ids deployed on this
 * instance.
 */
package kd.bos.archive.util;

import kd.bos.instance.Instance;
import kd.bos.util.AppUtils;

public class Apps {
    /**
     * 当前节点是否包含该运行业务域
     */
    public static boolean isCurrentNodeDeployApp(String runningAppId) {

        // In split mode, matching ignores case. E.g. deployed {"FI","HR"} with "fi" gives true,
        // and null ids give false.
        if (Instance.isAppSplit()) {
            String[] appids = Instance.getAppIds();

            if (appids == null) {
                return false;
            }

            for (String appid : appids) {
                if (appid.equalsIgnoreCase(runningAppId)) {
                    return true;
                }
            }
            return false;
        }

        String[] deployAppIds = Instance.getAppIds();

        boolean isCurrentDeployAlone = deployAppIds != null && deployAppIds.length == 1
                && AppUtils.isDeployAloneApp(deployAppIds[0]);

        // A single deploy-alone app needs an exact, case-sensitive match; any other layout returns
        // true.
        if (isCurrentDeployAlone) {
            return runningAppId.equals(deployAppIds[0]);
        }

        return true;
    }
}
