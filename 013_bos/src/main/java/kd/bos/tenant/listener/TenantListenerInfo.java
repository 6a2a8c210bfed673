/*
 * Pairs a tenant number with an account list for the tenant listener callbacks.
 */
package kd.bos.tenant.listener;

import java.util.List;

import kd.bos.dc.api.model.Account;

/**
 * A tenant (by number) and the accounts a change concerns.
 */
public class TenantListenerInfo {
    private final String tenantnumber;
    private final List<Account> accountList;

    public TenantListenerInfo(String tenantnumber, List<Account> accountList) {
        this.tenantnumber = tenantnumber;
        // Holds the caller's list itself, so later changes to that list show through
        // getAccountList.
        this.accountList = accountList;
    }

    public String getTenantnumber() {
        return tenantnumber;
    }

    public List<Account> getAccountList() {
        return accountList;
    }

    @Override
    public String toString() {
        // Puts the list's text right after the number, with no separator between them.
        return tenantnumber + accountList;
    }
}
