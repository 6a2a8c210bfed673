/*
 * Holds the query criteria passed to Compensate.listTxInfoDataSet. It is a mutable bean with a
 * no-arg constructor and setters, plus a constructor that takes every field. Nothing here
 * validates, copies or defaults a value; fields are stored and returned exactly as given, and
 * their meaning is left to the consumer.
 */
package kd.bos.kdtx.sdk.param;

import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.sdk.constant.BaseTxListType;

public class BaseListTxInfoParam {

    private String xid;

    /**
     * This id is a long, while xid and bizId are strings; with the no-arg constructor it stays 0
     * until set.
     */
    private long txSceneId;

    private int status;

    /**
     * Both creation-time bounds are plain strings; no format, and no ordering between From and To,
     * is checked here.
     */
    private String txCreatedTimeFrom;

    private String txCreatedTimeTo;

    /**
     * start and limit are stored without any range check; with the no-arg constructor both begin
     * at 0, and isSplitPage begins at false.
     */
    private int start;

    private int limit;

    private int exceptionResultType;

    private BaseTxListType baseTxListType;

    /**
     * The field keeps its is prefix, so the accessors are isSplitPage and setSplitPage, which form
     * a JavaBean boolean property named splitPage.
     */
    private boolean isSplitPage;

    private DtxType dtxType;

    private int txType;

    private String bizId;

    /**
     * Leaves every int and long field at 0, isSplitPage at false, and xid, both time bounds,
     * baseTxListType, dtxType and bizId at null until they are set.
     */
    public BaseListTxInfoParam() {

    }

    public String getXid() {
        return xid;
    }

    public void setXid( String xid ) {
        this.xid = xid;
    }

    public long getTxSceneId() {
        return txSceneId;
    }

    public void setTxSceneId( long txSceneId ) {
        this.txSceneId = txSceneId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus( int status ) {
        this.status = status;
    }

    public String getTxCreatedTimeFrom() {
        return txCreatedTimeFrom;
    }

    public void setTxCreatedTimeFrom( String txCreatedTimeFrom ) {
        this.txCreatedTimeFrom = txCreatedTimeFrom;
    }

    public String getTxCreatedTimeTo() {
        return txCreatedTimeTo;
    }

    public void setTxCreatedTimeTo( String txCreatedTimeTo ) {
        this.txCreatedTimeTo = txCreatedTimeTo;
    }

    public int getStart() {
        return start;
    }

    public void setStart( int start ) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit( int limit ) {
        this.limit = limit;
    }

    public boolean isSplitPage() {
        return isSplitPage;
    }

    public void setSplitPage( boolean splitPage ) {
        isSplitPage = splitPage;
    }

    /**
     * Assigns each of the thirteen fields straight from its argument, so callers must supply the
     * primitive values even when a query ignores them.
     */
    public BaseListTxInfoParam( String xid, long txSceneId, int status, String txCreatedTimeFrom,
            String txCreatedTimeTo, int start, int limit, int exceptionResultType, BaseTxListType baseTxListType,
            boolean isSplitPage, DtxType dtxType, int txType, String bizId ) {
        this.xid = xid;
        this.txSceneId = txSceneId;
        this.status = status;
        this.txCreatedTimeFrom = txCreatedTimeFrom;
        this.txCreatedTimeTo = txCreatedTimeTo;
        this.start = start;
        this.limit = limit;
        this.baseTxListType = baseTxListType;
        this.exceptionResultType = exceptionResultType;
        this.isSplitPage = isSplitPage;
        this.dtxType = dtxType;
        this.txType = txType;
        this.bizId = bizId;
    }

    public BaseTxListType getBaseTxListType() {
        return baseTxListType;
    }

    public void setBaseTxListType( BaseTxListType baseTxListType ) {
        this.baseTxListType = baseTxListType;
    }

    public int getExceptionResultType() {
        return exceptionResultType;
    }

    public void setExceptionResultType( int exceptionResultType ) {
        this.exceptionResultType = exceptionResultType;
    }

    public DtxType getDtxType() {
        return dtxType;
    }

    public void setDtxType( DtxType dtxType ) {
        this.dtxType = dtxType;
    }

    public int getTxType() {
        return txType;
    }

    public void setTxType( int txType ) {
        this.txType = txType;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId( String bizId ) {
        this.bizId = bizId;
    }
}
