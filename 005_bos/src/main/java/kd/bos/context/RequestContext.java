package kd.bos.context;

import java.io.Serializable;

import kd.bos.audit.Audit;
import kd.bos.debug.DebugInfo;
import kd.bos.lang.Lang;
import kd.bos.trace.util.TraceIdUtil;

/**
 * The context of the request the current thread serves. Each request gets its own Audit, which
 * collects the costs of the request's work under the request's trace id. It travels with RPC calls
 * (the Audit stays on its node).
 */
public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private String traceId;
    private String accountId;
    private String userId;
    private Lang lang;
    private DebugInfo debugInfo;
    private String tenantId;
    private String tccTransactionId;
    private String tccBranchId;
    private String clientUrl;
    private transient Audit audit;

    /**
     * The current thread's context, or null.
     */
    public static RequestContext get() {
        return current.get();
    }

    public static void set(RequestContext rc) {
        current.set(rc);
    }

    /**
     * A new context, made the current thread's; its trace id is the current trace's.
     */
    public static RequestContext create() {
        RequestContext rc = new RequestContext();
        rc.traceId = TraceIdUtil.getCurrentTraceIdString();
        current.set(rc);
        return rc;
    }

    /**
     * A new context (trace id as create()), made the current thread's only when setCurrent.
     */
    public static RequestContext create(boolean setCurrent) {
        RequestContext rc = new RequestContext();
        rc.traceId = TraceIdUtil.getCurrentTraceIdString();
        if (setCurrent) {
            current.set(rc);
        }
        return rc;
    }

    /**
     * A copy of rc (its own Audit) made the current thread's, for work done on rc's behalf; null
     * clears the thread's context.
     */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = null;
        if (rc != null) {
            copy = new RequestContext();
            copy.traceId = rc.traceId;
            copy.accountId = rc.accountId;
            copy.userId = rc.userId;
            copy.lang = rc.lang;
            copy.debugInfo = rc.debugInfo;
            copy.tenantId = rc.tenantId;
            copy.tccTransactionId = rc.tccTransactionId;
            copy.tccBranchId = rc.tccBranchId;
            copy.clientUrl = rc.clientUrl;
        }
        current.set(copy);
        return copy;
    }

    /**
     * The current thread's context, else a new one made current.
     */
    public static RequestContext getOrCreate() {
        RequestContext rc = current.get();
        return rc == null ? create() : rc;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The request's language; null leaves Lang.get() at its default.
     */
    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    /**
     * The script debug session the request runs in, or null.
     */
    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * The tenant's number (the tenant id, as in mc.tenant.<tenantnumber>).
     */
    public String getTenantCode() {
        return tenantId;
    }

    /**
     * The xid of the distributed transaction the request runs in, or null.
     */
    public String getTccTransactionId() {
        return tccTransactionId;
    }

    public void setTccTransactionId(String tccTransactionId) {
        this.tccTransactionId = tccTransactionId;
    }

    /**
     * The id of the distributed transaction branch the request runs, or null.
     */
    public String getTccBranchId() {
        return tccBranchId;
    }

    public void setTccBranchId(String tccBranchId) {
        this.tccBranchId = tccBranchId;
    }

    /**
     * The address of the client the request came from, or null.
     */
    public String getClientUrl() {
        return clientUrl;
    }

    public synchronized Audit getAudit() {
        if (audit == null) {
            audit = new Audit(traceId);
        }
        return audit;
    }
}
