/*
 * A mutable, serializable bean that carries one row of distributed-transaction log parameters;
 * each field has a plain getter and setter with no checks or conversion, so any value, null
 * included, is stored as given.
 */
package kd.bos.kdtx.common;

import java.io.Serializable;

/**
 * 分布式事务日志参数表
 */
public class DtxParas implements Serializable {
    /**
     * All String fields start as null, so readers must handle a row in which a setter was never
     * called.
     */
    private String cloudId;
    private String appId;
    private String resource;
    private String paramType;
    private String param;
    private String lastReturn;
    private String bizId;

    /**
     * Reads as 0 until setPrepareRet is called, since an unset int field defaults to zero.
     */
    private int prepareRet;

    /**
     * Unlike prepareRet, this stays null when it is never set.
     */
    private String prepareException;

    /**
     * Reads as 0 until it is set; as a long, it keeps values beyond the int range.
     */
    private long seq;

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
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

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getLastReturn() {
        return lastReturn;
    }

    public void setLastReturn(String lastReturn) {
        this.lastReturn = lastReturn;
    }

    public int getPrepareRet() {
        return prepareRet;
    }

    public void setPrepareRet(int prepareRet) {
        this.prepareRet = prepareRet;
    }

    public String getPrepareException() {
        return prepareException;
    }

    public void setPrepareException(String prepareException) {
        this.prepareException = prepareException;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }
}
