package kd.bos.dc.mc.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.tenant.TenantInfo;

/**
 * Tenants and accounts from the management centre's HTTP API at mc.server.url: POST
 * /api/getAllTenants gives the tenants, POST /api/getAccounts with {tenantId} the accounts of a
 * tenant, both as {errorcode: 100, data: [...]} in the form of the settings' mc.tenant.ids and
 * mc.tenant.&lt;number&gt;.data.
 */
public class LoginMCServiceApiImpl implements LoginMCService {
    static final String API_TENANTS = "/api/getAllTenants";
    static final String API_ACCOUNTS = "/api/getAccounts";

    @Override
    public List<TenantInfo> getAllTenants() {
        List<TenantInfo> ret = new ArrayList<>();
        for (Map<String, Object> t : call(API_TENANTS, new HashMap<>())) {
            ret.add(new TenantInfo(MCApiUtil.getString(t.get("tenantnumber")).trim(), MCApiUtil.getString(t.get("tenantname"))));
        }
        return ret;
    }

    @Override
    public List<Account> getAccounts(String tenantId) {
        Map<String, Object> data = new HashMap<>();
        data.put("tenantId", tenantId);
        List<Account> ret = new ArrayList<>();
        for (Map<String, Object> a : call(API_ACCOUNTS, data)) {
            Account account = MCApiUtil.getAccount(a);
            account.setTenantId(tenantId);
            ret.add(account);
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> call(String api, Map<String, Object> data) {
        Object ret = MCApiUtil.getMCAPIInfo(api, true, new HashMap<>(), data, MCApiUtil.getCustTimeout());
        return ret == null ? Collections.emptyList() : (List<Map<String, Object>>) ret;
    }
}
