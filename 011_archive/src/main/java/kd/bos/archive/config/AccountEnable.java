/*
 * Holds the process-wide archive switch, read once from the archive.enable system property with
 * default false, and the concurrent set of account ids whose archiving is on.
 */
package kd.bos.archive.config;

import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.xdb.util.ConcurrentHashSet;

public class AccountEnable {
    private static final boolean enable = Boolean.parseBoolean(System.getProperty("archive.enable", "false"));
    private static Set<String> enableAccountIds = new ConcurrentHashSet<>();

    static Set<String> getEnableAccountIds() {
        return enableAccountIds;
    }

    public static boolean isEnable() {
        return enable;
    }

    /**
     * True only when the global switch is on, a request context exists, and its account is in the
     * enabled set.
     */
    public static boolean isAccountEnable() {
        if (enable) {
            RequestContextInfo rc = RequestContextInfo.get();
            if (rc == null) {
                return false;
            }
            return enableAccountIds.contains(rc.getAccountId());
        } else {
            return false;
        }
    }
}
