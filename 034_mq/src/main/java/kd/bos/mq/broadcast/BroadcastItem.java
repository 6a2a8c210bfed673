package kd.bos.mq.broadcast;

import java.io.Serializable;

import kd.bos.instance.Instance;

/**
 * A broadcast call: the static method (class, name, arguments) each other node runs; it carries
 * the id of the node that sent it.
 */
public class BroadcastItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String instanceid = Instance.getInstanceId();
    private String className;
    private String method;
    private Object[] params;

    public String getInstanceid() {
        return instanceid;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }
}
