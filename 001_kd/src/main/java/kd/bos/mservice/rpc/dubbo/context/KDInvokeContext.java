/*
 * Serializable holder carried on an RPC invocation between consumer and provider. The consumer
 * fills the request context, transaction flag and route map, and the provider fills the service
 * status and response header before the holder is returned with the result. All fields start null
 * or false and are plain get/set pairs with no checks.
 */
package kd.bos.mservice.rpc.dubbo.context;

import java.io.Serializable;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mservice.monitor.MserviceStatus;
import kd.bos.response.ResponseHeader;

public class  KDInvokeContext implements Serializable{
    private static final long serialVersionUID = 276953215200647429L;
    private RequestContext requestContext;
    private MserviceStatus status;
    private ResponseHeader resHeader;
    /**
     * Copied into the thread's cross-caller transaction state whenever the context is taken off an
     * invocation.
     */
    private boolean callerHasTransaction;
    /**
     * Left null when the consumer's route map is empty, so readers must handle null.
     */
    private Map<String, String> entityDBRouteMap;

    public KDInvokeContext() {
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public MserviceStatus getStatus() {
        return status;
    }

    public void setStatus(MserviceStatus status) {
        this.status = status;
    }

    public boolean isCallerHasTransaction() {
        return this.callerHasTransaction;
    }

    public void setCallerHasTransaction(boolean callerHasTransaction) {
        this.callerHasTransaction = callerHasTransaction;
    }

    public Map<String, String> getEntityDBRouteMap() {
        return this.entityDBRouteMap;
    }

    public void setEntityDBRouteMap(Map<String, String> entityDBRouteMap) {
        this.entityDBRouteMap = entityDBRouteMap;
    }

	public ResponseHeader getResHeader() {
		return resHeader;
	}

	public void setResHeader(ResponseHeader resHeader) {
		this.resHeader = resHeader;
	}
}
