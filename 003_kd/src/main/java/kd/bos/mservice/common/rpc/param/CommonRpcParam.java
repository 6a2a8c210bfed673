/*
 * A plain mutable bean with only the default constructor and no checks: each field is filled
 * through its own setter, and any field left unset stays null, also after serialization.
 */
package kd.bos.mservice.common.rpc.param;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.mservice.common.trace.CommonTraceContext;

/**
 * One RPC call as it travels to the provider: the target interface and method, the arguments, the
 * caller's request context and trace context, and the app id asked for.
 */
public class CommonRpcParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appId;
    private String interfaceName;
    private String methodName;
    private Class<?>[] paramsType;
    private Object[] params;
    /**
     * Travels with the call through Java serialization, but RequestContext's audit is transient,
     * so the provider's copy arrives without one and getAudit builds a fresh Audit from the
     * carried trace id.
     */
    private RequestContext kdContext;
    private CommonTraceContext traceContext;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Class<?>[] getParamsType() {
        return paramsType;
    }

    public void setParamsType(Class<?>[] paramsType) {
        this.paramsType = paramsType;
    }

    public Object[] getParams() {
        return params;
    }

    /**
     * The array is kept as given, not copied, so later changes the caller makes to its elements
     * show through getParams.
     */
    public void setParams(Object[] params) {
        this.params = params;
    }

    public RequestContext getKdContext() {
        return kdContext;
    }

    public void setKdContext(RequestContext kdContext) {
        this.kdContext = kdContext;
    }

    public CommonTraceContext getTraceContext() {
        return traceContext;
    }

    public void setTraceContext(CommonTraceContext traceContext) {
        this.traceContext = traceContext;
    }
}
