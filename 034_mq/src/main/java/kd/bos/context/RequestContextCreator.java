package kd.bos.context;

import kd.bos.trace.util.TraceIdUtil;

/**
 * The request context a message carries: made from the sender's at publish, restored as the
 * consumer thread's at delivery.
 */
public class RequestContextCreator {
    private RequestContextCreator() {
    }

    /**
     * A copy of the current thread's context (a new one when it has none) to travel with a message.
     */
    public static RequestContext createForMQ() {
        RequestContext current = RequestContext.get();
        RequestContext rc = new RequestContext();
        if (current != null) {
            rc.setTraceId(current.getTraceId());
            rc.setAccountId(current.getAccountId());
            rc.setUserId(current.getUserId());
            rc.setLang(current.getLang());
            rc.setTenantId(current.getTenantId());
        } else {
            rc.setTraceId(TraceIdUtil.getCurrentTraceIdString());
        }
        return rc;
    }

    /**
     * Makes a message's context the current thread's, with its trace id and an MQ operation context.
     */
    public static void restoreForMQ(RequestContext rc) {
        RequestContext.set(rc);
        TraceIdUtil.setCurrentTraceId(rc.getTraceId());
        OperationContextCreator.getOrCreateForMq();
    }
}
