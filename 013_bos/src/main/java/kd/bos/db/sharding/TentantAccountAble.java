package kd.bos.db.sharding;

import kd.bos.db.RequestContextInfo;

/**
 * Something kept apart per tenant and account of the current request: its key is
 * "tenantId#accountId".
 */
public interface TentantAccountAble {

    default String getTentantAccountKey() {
        RequestContextInfo rc = RequestContextInfo.get();
        return rc.getTenantId() + '#' + rc.getAccountId();
    }
}
