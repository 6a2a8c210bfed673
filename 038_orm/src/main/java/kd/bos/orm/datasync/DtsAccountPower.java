package kd.bos.orm.datasync;

import kd.bos.context.RequestContext;
import kd.bos.util.ConfigurationUtil;

/**
 * Whether the current account's writes are captured for data sync: the setting
 * dts.account.enable.&lt;accountId&gt;, else dts.account.enable (default false).
 */
public class DtsAccountPower {

    public static boolean isAccountDtsEnable() {
        RequestContext rc = RequestContext.get();
        boolean all = ConfigurationUtil.getBoolean("dts.account.enable", false);
        if (rc == null || rc.getAccountId() == null) {
            return all;
        }
        return ConfigurationUtil.getBoolean("dts.account.enable." + rc.getAccountId(), all);
    }
}
