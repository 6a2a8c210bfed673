package kd.bos.dc.mc.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Tenants and accounts from the settings of the cluster (config centre on ZooKeeper):
 * mc.tenant.ids, a JSON array of {tenantnumber, tenantid, tenantname}, and per tenant number
 * mc.tenant.&lt;number&gt;.data, a JSON array of accounts as the management centre gives them
 * (datacenterid, datacentername, instancelist of {routekey, dbtype, dbip, dbport, dbinsatnce,
 * dbuser, dbpassword (encrypted), readonly, loadfactor, defaultproperties}, ...).
 */
public class LoginMCServiceZKImpl implements LoginMCService {

    @Override
    public List<TenantInfo> getAllTenants() {
        List<TenantInfo> ret = new ArrayList<>();
        for (Map<String, Object> t : readList("mc.tenant.ids")) {
            ret.add(new TenantInfo(MCApiUtil.getString(t.get("tenantnumber")).trim(), MCApiUtil.getString(t.get("tenantname"))));
        }
        return ret;
    }

    @Override
    public List<Account> getAccounts(String tenantId) {
        List<Account> ret = new ArrayList<>();
        for (Map<String, Object> a : readList(String.format("mc.tenant.%s.data", tenantId))) {
            Account account = MCApiUtil.getAccount(a);
            account.setTenantId(tenantId);
            ret.add(account);
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> readList(String key) {
        String json = ConfigurationUtil.getString(key, null);
        if (StringUtils.isEmpty(json)) {
            return Collections.emptyList();
        }
        try {
            return JSONUtils.cast(json, List.class, true);
        } catch (Exception e) {
            throw new KDException(e, LoginErrorCode.loginMCServerFailed, new Object[] { key + ": " + e.getMessage() });
        }
    }
}
