package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.mc.impl.LoginMCServiceApiImpl;
import kd.bos.dc.mc.impl.LoginMCServiceDbImpl;
import kd.bos.dc.mc.impl.LoginMCServiceZKImpl;
import kd.bos.tenant.TenantInfo;

/**
 * The tenants of this environment and their accounts (with their databases), from where mc.type
 * says: ZK (the default) the cluster's settings, API the management centre's HTTP API, DB its
 * database.
 */
public final class AccountUtils {

    private AccountUtils() {
    }

    static LoginMCService getLoginMCService() {
        String type = System.getProperty("mc.type");
        if ("API".equalsIgnoreCase(type)) {
            return new LoginMCServiceApiImpl();
        }
        if ("DB".equalsIgnoreCase(type)) {
            return new LoginMCServiceDbImpl();
        }
        return new LoginMCServiceZKImpl();
    }

    public static List<TenantInfo> getAllTenantsByCurrentEnv() {
        return getLoginMCService().getAllTenants();
    }

    public static List<Account> getAccountsOfTenant(String tenantId) {
        return getLoginMCService().getAccounts(tenantId);
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        LoginMCService mc = getLoginMCService();
        List<Account> ret = new ArrayList<>();
        for (TenantInfo ti : mc.getAllTenants()) {
            ret.addAll(mc.getAccounts(ti.getId()));
        }
        return ret;
    }

    /**
     * The account of a tenant, or null.
     */
    public static Account getAccountById(String tenantId, String accountId) {
        if (tenantId == null || accountId == null) {
            return null;
        }
        for (Account a : getLoginMCService().getAccounts(tenantId)) {
            if (accountId.equals(a.getAccountId())) {
                return a;
            }
        }
        return null;
    }

    /**
     * The account of that id in any tenant of this environment, or null.
     */
    public static Account getAccountById(String accountId) {
        for (Account a : getAllAccountsOfCurrentEnv()) {
            if (a.getAccountId() != null && a.getAccountId().equals(accountId)) {
                return a;
            }
        }
        return null;
    }
}
