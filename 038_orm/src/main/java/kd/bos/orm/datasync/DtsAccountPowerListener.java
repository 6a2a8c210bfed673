package kd.bos.orm.datasync;

import kd.bos.dc.api.model.Account;

/**
 * Told when an account's data sync is switched on or off (DtsAccountPower.setAccountDtsPower).
 */
public interface DtsAccountPowerListener {
    void enable(Account account);

    void disable(Account account);
}
