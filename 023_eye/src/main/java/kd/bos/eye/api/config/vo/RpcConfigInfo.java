/*
 * Plain bean for the RPC timeout setting of one API in an app. It holds the setting's last update
 * time and request type, plus page and size for paging a query of such settings.
 */
package kd.bos.eye.api.config.vo;

import java.util.Date;

/**
 * An RPC timeout setting of an API (and the paging of its query).
 */
public class RpcConfigInfo {
    private String appId;
    private String apiName;
    /**
     * The timeout is held as a String; this bean does no parsing or range check on it.
     */
    private String timeout;
    private Date updateTime;
    /**
     * requestType, page and size are primitive ints, so each reads 0 when never set.
     */
    private int requestType;
    private int page;
    /**
     * Nothing here checks that page or size is positive.
     */
    private int size;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
