package kd.bos.orm.datasync;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.util.ConfigurationUtil;

/**
 * Whether the current account's writes are captured for data sync: the setting
 * dts.account.enable.&lt;accountId&gt;, else dts.account.enable (default false). The listeners hear
 * when setAccountDtsPower sees an account's switch change.
 */
public class DtsAccountPower {

    private static final List<DtsAccountPowerListener> listeners = new CopyOnWriteArrayList<>();
    private static final Map<String, Boolean> powers = new ConcurrentHashMap<>();

    public static boolean isAccountDtsEnable() {
        RequestContext rc = RequestContext.get();
        boolean all = ConfigurationUtil.getBoolean("dts.account.enable", false);
        if (rc == null || rc.getAccountId() == null) {
            return all;
        }
        return ConfigurationUtil.getBoolean("dts.account.enable." + rc.getAccountId(), all);
    }

    /**
     * Adds the listener, in place of one of the same class.
     */
    public static void registerListener(DtsAccountPowerListener listener) {
        removeListener(listener.getClass().getName());
        listeners.add(listener);
    }

    public static void removeListener(String className) {
        listeners.removeIf(l -> l.getClass().getName().equals(className));
    }

    /**
     * Reads the account's switch; when it differs from the one seen before for the account, the
     * listeners are told (the first reading only records it).
     */
    public static void setAccountDtsPower(Account account) {
        boolean all = ConfigurationUtil.getBoolean("dts.account.enable", false);
        boolean enable = ConfigurationUtil.getBoolean("dts.account.enable." + account.getAccountId(), all);
        Boolean before = powers.put(account.getAccountId(), enable);
        if (before == null || before == enable) {
            return;
        }
        for (DtsAccountPowerListener l : listeners) {
            if (enable) {
                l.enable(account);
            } else {
                l.disable(account);
            }
        }
    }
}
