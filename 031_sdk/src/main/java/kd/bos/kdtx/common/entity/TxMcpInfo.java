/*
 * Serializable bean with one getter and setter per field and no other logic. Numeric fields read
 * as 0 and strings as null until they are set.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * A manual compensation point (row of t_cbs_dtx_MCP): its code, name, plugin address and scene.
 */
public class TxMcpInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * fid is a primitive long, so a row that was never loaded has id 0 rather than null.
     */
    private long fid;
    private String fcode;
    private String fname;
    private String fadress;
    /**
     * fscenceId is also a primitive, so a missing scene cannot be told apart from scene id 0.
     */
    private long fscenceId;

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public String getFcode() {
        return fcode;
    }

    public void setFcode(String fcode) {
        this.fcode = fcode;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getFadress() {
        return fadress;
    }

    public void setFadress(String fadress) {
        this.fadress = fadress;
    }

    public long getFscenceId() {
        return fscenceId;
    }

    public void setFscenceId(long fscenceId) {
        this.fscenceId = fscenceId;
    }
}
