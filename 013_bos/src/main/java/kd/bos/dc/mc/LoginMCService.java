package kd.bos.dc.mc;

import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.tenant.TenantInfo;

/**
 * Where the tenants and their accounts come from (mc.type): the settings on ZooKeeper (ZK, the
 * default), the management centre's HTTP API (API) or its database (DB).
 */
public interface LoginMCService {

    List<TenantInfo> getAllTenants();

    /**
     * The accounts of a tenant, each with its tenant id set.
     */
    List<Account> getAccounts(String tenantId);
}
