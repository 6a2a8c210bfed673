package kd.bos.dtx;

/**
 * A transaction's xid, written in that transaction, and the kind of work it belongs to (op code).
 */
public class XidInfo {
    private final String xid;
    private final String opCode;

    public XidInfo(String xid, String opCode) {
        this.xid = xid;
        this.opCode = opCode;
    }

    public String getXid() {
        return xid;
    }

    public String getOpCode() {
        return opCode;
    }
}
