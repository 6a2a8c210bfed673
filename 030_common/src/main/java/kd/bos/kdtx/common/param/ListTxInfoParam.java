/*
 * Bundles criteria for listing transactions (xid, scene id, status, a creation-time range held as
 * strings, list and dtx types, bizId) with the paging values start, limit and isSplitPage. The
 * class is Serializable, but txSceneId is transient, so the scene id crosses serialization only as
 * strTxSceneId. Only setTxSceneId and the full constructor keep the two forms in step;
 * setStrTxSceneId changes the string alone.
 */
package kd.bos.kdtx.common.param;

import java.io.Serializable;

import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.TxListType;

public class ListTxInfoParam implements Serializable{
    /**
     * Leaves every field at its Java default (null, 0, false) for filling through setters.
     */
    public ListTxInfoParam() {
    }

    private String xid;
    /**
     * Skipped by serialization, so on a deserialized copy this reads 0 while strTxSceneId still
     * holds the value.
     */
    private transient long txSceneId;
    private String strTxSceneId;
    private int status;
    private String txCreatedTimeFrom;
    private String txCreatedTimeTo;
    private int start;
    private int limit;
    private TxListType txListType;
    private boolean isSplitPage;
    private DtxType dtxType;
    private int txType;
    private String bizId;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public long getTxSceneId() {
        return txSceneId;
    }

    public void setTxSceneId(long txSceneId) {
        this.txSceneId = txSceneId;
        // Keeps the string copy in step: setTxSceneId(42) stores 42 and "42".
        this.strTxSceneId = Long.toString(txSceneId);
    }

    public String getStrTxSceneId() {
        return strTxSceneId;
    }

    /**
     * Sets only the string form; getTxSceneId keeps returning its previous value.
     */
    public void setStrTxSceneId(String strTxSceneId) {
        this.strTxSceneId = strTxSceneId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTxCreatedTimeFrom() {
        return txCreatedTimeFrom;
    }

    public void setTxCreatedTimeFrom(String txCreatedTimeFrom) {
        this.txCreatedTimeFrom = txCreatedTimeFrom;
    }

    public String getTxCreatedTimeTo() {
        return txCreatedTimeTo;
    }

    public void setTxCreatedTimeTo(String txCreatedTimeTo) {
        this.txCreatedTimeTo = txCreatedTimeTo;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public TxListType getTxListType() {
        return txListType;
    }

    public void setTxListType(TxListType txListType) {
        this.txListType = txListType;
    }

    public boolean isSplitPage() {
        return isSplitPage;
    }

    public void setSplitPage(boolean splitPage) {
        isSplitPage = splitPage;
    }

    /**
     * The int txSceneId widens to long and is mirrored into strTxSceneId as in setTxSceneId.
     * txType is not a parameter, so it stays 0 unless setTxType is called.
     */
    public ListTxInfoParam(String xid, int txSceneId, int status, String txCreatedTimeFrom, String txCreatedTimeTo, int start, int limit, TxListType txListType, boolean isSplitPage, DtxType dtxType, String bizId) {
        this.xid = xid;
        this.txSceneId = txSceneId;
        this.strTxSceneId = Long.toString(txSceneId);
        this.status = status;
        this.txCreatedTimeFrom = txCreatedTimeFrom;
        this.txCreatedTimeTo = txCreatedTimeTo;
        this.start = start;
        this.limit = limit;
        this.txListType = txListType;
        this.isSplitPage = isSplitPage;
        this.dtxType = dtxType;
        this.bizId = bizId;
    }

    public DtxType getDtxType() {
        return dtxType;
    }

    public void setDtxType(DtxType dtxType) {
        this.dtxType = dtxType;
    }

    public int getTxType() {
        return txType;
    }

    public void setTxType(int txType) {
        this.txType = txType;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }
}
