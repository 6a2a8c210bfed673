package kd.bos.framework.gray;

import kd.bos.instance.AppGroup;

/**
 * The app group a call to an app goes to: a gray node calls its own gray group of the app, any
 * other node the app's main (production) group.
 */
public class GrayStrategy {

    private GrayStrategy() {
    }

    public static String getAppGroup(String appId) {
        String grayGroup = AppGroup.getCurrentGrayAppGroup(appId);
        return grayGroup != null ? grayGroup : AppGroup.getMainAppGroup(appId);
    }
}
