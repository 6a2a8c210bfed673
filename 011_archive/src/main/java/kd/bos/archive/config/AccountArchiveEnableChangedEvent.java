/*
 * Serializable event-bus message carrying an account id and that account's new archive on/off
 * flag, which AccountArchiveEnableChangedEventHandler applies to the cached parameters.
 */
package kd.bos.archive.config;

import kd.bos.xdb.eventbus.Event;

public class AccountArchiveEnableChangedEvent extends Event {

    private static final long serialVersionUID = -6710244651338159953L;

    private final String accountId;
    private final boolean enable;

    public AccountArchiveEnableChangedEvent(String accountId, boolean enable) {
        this.accountId = accountId;
        this.enable = enable;
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isIgnoreConsumeByMySelf() {
        return false;
    }
}
