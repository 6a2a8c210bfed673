/*
 * Bean that holds one log query as sent. Each field has a getter and a setter that read or replace
 * it unchanged, with no checks, parsing or defaults beyond Java's own, so any string left unset
 * reads null.
 */
package kd.bos.eye.api.log;

import java.util.List;

import kd.bos.eye.util.ApiRequest;

/**
 * A log query: its filters, time range (two UTC times), size and keywords ("||" between them).
 */
public class LogQueryRequest extends ApiRequest {
    private String appName;
    private String appId;
    private String opKey;
    private String opMethod;
    private String formId;
    private String formName;
    private String className;
    private String methodName;
    private String instanceId;
    private String traceId;
    private String userID;
    private String userName;
    private String tenantId;
    private String accountId;
    /**
     * Any string is accepted; nothing here limits it to known level names.
     */
    private String level;
    /**
     * An int, so a request that never sets it reads 0; no range is enforced here, and a negative
     * value is kept as given.
     */
    private int size;
    /**
     * Held by reference: setTime keeps the caller's list itself, so later changes to that list
     * show through getTime. Nothing checks that it has two entries, and null stays null.
     */
    private List<String> time;
    /**
     * One string with any separators still inside; nothing here splits it into separate keywords.
     */
    private String keyword;
    /**
     * A primitive boolean, false unless set; its getter is named isSlowQuery, the form bean tools
     * expect for booleans.
     */
    private boolean slowQuery;
    private String slowQueryType;
    /**
     * Kept as plain text; no address format is checked.
     */
    private String ip;
    /**
     * Text, not a number, so parsing it and handling a bad value fall to whoever reads it.
     */
    private String cost;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Returns the stored list itself, so a caller can change the request's time range through it.
     */
    public List<String> getTime() {
        return time;
    }

    public void setTime(List<String> time) {
        this.time = time;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public boolean isSlowQuery() {
        return slowQuery;
    }

    public void setSlowQuery(boolean slowQuery) {
        this.slowQuery = slowQuery;
    }

    public String getSlowQueryType() {
        return slowQueryType;
    }

    public void setSlowQueryType(String slowQueryType) {
        this.slowQueryType = slowQueryType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }
}
