package kd.bos.mq.dlx;

import kd.bos.context.RequestContext;

/**
 * Dead-letter settings: with mq.dlx.enable=true, the messages of the accounts in mq.dlx.accountids
 * (comma separated) are not consumed but moved to the dead-letter server (mq.dlx.server.<region>,
 * else mq.dlx.server), at most SEND_ERROR_COUNT times each.
 */
public class DLXConfig {
    public static final int SEND_ERROR_COUNT = 3;

    private DLXConfig() {
    }

    public static boolean isSendDLX(RequestContext rc) {
        if (rc == null || rc.getAccountId() == null || !Boolean.getBoolean("mq.dlx.enable")) {
            return false;
        }
        String accounts = System.getProperty("mq.dlx.accountids", "");
        for (String account : accounts.split(",")) {
            if (account.trim().equals(rc.getAccountId())) {
                return true;
            }
        }
        return false;
    }

    public static DLXStrategy getDLXStrategy() {
        return DLXStrategy.DEFAULT;
    }

    public static String getDLXServerKey(String region) {
        String serverKey = "mq.dlx.server." + region;
        return System.getProperty(serverKey) != null ? serverKey : "mq.dlx.server";
    }
}
