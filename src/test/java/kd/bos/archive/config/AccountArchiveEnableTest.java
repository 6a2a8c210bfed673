package kd.bos.archive.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;

import org.junit.jupiter.api.Test;

/**
 * An account's archive switch, changed through the event bus, moves that account in or out of the
 * enabled accounts, whatever account the handling thread's request context holds.
 */
class AccountArchiveEnableTest {
    @Test
    void theChangedAccountIsEnabledNotTheContextsAccount() {
        RequestContext.create().setAccountId("acct-ctx");
        try {
            AccountArchiveEnableChangedEventHandler handler = new AccountArchiveEnableChangedEventHandler();
            handler.handle(new AccountArchiveEnableChangedEvent("acct-changed", true));
            assertTrue(AccountEnable.getEnableAccountIds().contains("acct-changed"));
            assertFalse(AccountEnable.getEnableAccountIds().contains("acct-ctx"));
            handler.handle(new AccountArchiveEnableChangedEvent("acct-changed", false));
            assertFalse(AccountEnable.getEnableAccountIds().contains("acct-changed"));
        } finally {
            RequestContext.set(null);
        }
    }
}
