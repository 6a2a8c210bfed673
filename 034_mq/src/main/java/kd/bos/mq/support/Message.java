package kd.bos.mq.support;

import java.io.Serializable;

import kd.bos.context.RequestContext;

/**
 * What travels on a queue: the published body with the sender's request context, an inner id
 * (counts redeliveries), the time it was made and, for a publish in a DB transaction, the
 * transaction's xid and route key.
 */
public class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object body;
    private RequestContext requestContext;
    private long innerId;
    private long messageTime;
    private String consumeSynchronizeTag;
    private String transcationTag;
    private String routeKey;
    private boolean dlxMessage;

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public long getInnerId() {
        return innerId;
    }

    public void setInnerId(long innerId) {
        this.innerId = innerId;
    }

    public long getMessageTime() {
        return messageTime;
    }

    /**
     * Stamps the message with the current time.
     */
    public void setMessageTime() {
        this.messageTime = System.currentTimeMillis();
    }

    public void setConsumeSynchronizeTag(String consumeSynchronizeTag) {
        this.consumeSynchronizeTag = consumeSynchronizeTag;
    }

    public String getTranscationTag() {
        return transcationTag;
    }

    public void setTranscationTag(String transcationTag) {
        this.transcationTag = transcationTag;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public boolean isDLXMessage() {
        return dlxMessage;
    }

    public void setDLXMessage(boolean dlxMessage) {
        this.dlxMessage = dlxMessage;
    }
}
