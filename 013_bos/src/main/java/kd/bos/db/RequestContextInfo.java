package kd.bos.db;

import java.io.Serializable;

import kd.bos.context.RequestContext;

/**
 * The tenant and account of a request context, to be carried to another thread (a pooled worker,
 * a release queue, an event handler) and set up there.
 */
public class RequestContextInfo implements Serializable {
    private static final long serialVersionUID = 4378315528318201553L;

    private final String tenantId;
    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    /**
     * The current thread's tenant and account; both null when the thread has no request context.
     */
    public static RequestContextInfo get() {
        RequestContext rc = RequestContext.get();
        return rc == null ? new RequestContextInfo(null, null) : new RequestContextInfo(rc.getTenantId(), rc.getAccountId());
    }

    /**
     * The current thread's request context, or null.
     */
    public static RequestContext getRequestContext() {
        return RequestContext.get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Makes a request context of this tenant and account current; closing the returned value puts
     * back the context the thread had before.
     */
    public AutoCloseable setupThreadRequestContext() {
        RequestContext old = RequestContext.get();
        RequestContext rc = RequestContext.create();
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        return () -> RequestContext.set(old);
    }

    @Override
    public String toString() {
        return tenantId + '#' + accountId;
    }
}
