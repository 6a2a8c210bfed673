/*
 * Base type for events carried on the bus. Each event records an id, the id of the instance that
 * created it, and a request context that the bus attaches when publishing and restores around each
 * handler call.
 */
package kd.bos.xdb.eventbus;

import java.io.Serializable;

import kd.bos.instance.Instance;
import kd.bos.xdb.id.IDUtil;

/**
 * 事件抽象
 * 
 *
 */
public abstract class Event implements Serializable{

    private static final long serialVersionUID = 6620724710242280730L;
    
    private long id = IDUtil.id();
    private final String instanceId = Instance.getInstanceId();
    private RequestContextInfo rc;
    /**
     * When true, a dispatcher running on the instance that created the event skips it, so only
     * other instances handle it.
     */
    private boolean ignoreConsumeByMySelf = false;

    public String getInstanceId() {
        return instanceId;
    }
    
    public boolean isIgnoreConsumeByMySelf() {
        return ignoreConsumeByMySelf;
    }

    public void setIgnoreConsumeByMySelf(boolean ignoreConsumeByMySelf) {
        this.ignoreConsumeByMySelf = ignoreConsumeByMySelf;
    }

    void setRequestContextInfo(RequestContextInfo rc) {
        this.rc = rc;
    }
    
    RequestContextInfo getRequestContextInfo() {
        return rc;
    }

    /**
     * 事件的ID
     * 
     * @return long
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
