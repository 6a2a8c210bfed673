/*
 * Applies a received enable-changed event on this node by updating the account's cached archive
 * flag and its membership in the enabled-account set.
 */
package kd.bos.archive.config;

import kd.bos.xdb.eventbus.EventHandler;

public class AccountArchiveEnableChangedEventHandler implements EventHandler<AccountArchiveEnableChangedEvent> {
    @Override
    public void handle(AccountArchiveEnableChangedEvent event) {
        ArchiveParameters.onAccountArchiveEnableChanged(event.getAccountId(), event.isEnable());
    }
}
