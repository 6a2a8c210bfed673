/*
 * Holds one row of the local transaction log as plain fields with getters and setters, filled by
 * LocalTxDbHelper. Instances order by seq through compareTo, and that ordering sorts the TreeSet
 * the helper returns.
 */
package kd.bos.kdtx.common.localtx;

/**
 * Implements raw Comparable, so compareTo takes Object and casts it; comparing with anything that
 * is not a LocalTxLog throws ClassCastException.
 */
public class LocalTxLog implements Comparable{
    private long fid;
    private String xid;
    private long seq;
    private String cloudId;
    private String appId;
    private String resource;
    private String paraType;
    private String paras;
    private String code;
    private String bizId;

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getParaType() {
        return paraType;
    }

    public void setParaType(String paraType) {
        this.paraType = paraType;
    }

    public String getParas() {
        return paras;
    }

    public void setParas(String paras) {
        this.paras = paras;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    @Override
    public int compareTo(Object o) {
        // The sign of this.seq minus the other seq gives the order: seq 3 against 5 yields -2, so
        // the lower seq comes first, and an equal seq yields 0.
        LocalTxLog localTxLog = (LocalTxLog)o;
        return (int) (this.seq - localTxLog.seq);
    }
}
