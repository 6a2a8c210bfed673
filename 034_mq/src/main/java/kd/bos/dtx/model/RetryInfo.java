package kd.bos.dtx.model;

/**
 * A piece of work done once (its id) for a transaction (xid), with its op code.
 */
public class RetryInfo {
    private final String id;
    private final String xid;
    private String opCode;

    public RetryInfo(String id, String xid) {
        this.id = id;
        this.xid = xid;
    }

    public String getId() {
        return id;
    }

    public String getXid() {
        return xid;
    }

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }
}
