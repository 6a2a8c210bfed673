/*
 * Holds one account read from the management centre as a mutable bean with no logic of its own
 * beyond toString. Each LoginMCService implementation builds it through MCApiUtil.getAccount, then
 * calls setTenantId with the tenant id it queried. Callers such as AccountUtils then read it,
 * including its list of DBInstance entries.
 */
package kd.bos.dc.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An account (data centre) of a tenant as the management centre gives it, with its databases.
 */
public class Account {
    /**
     * Set by the LoginMCService implementations after the account is built, so every account they
     * return carries the tenant it was looked up under.
     */
    private String tenantId;
    private String accountId;
    private String accountName;
    private String accountNumber;
    private boolean isDefault;
    private String eid;
    private String keyFile;
    private String ssoPlugin;
    private String userSourceType;
    private String version;
    private String yzjOrgNo;
    private String yzjUrl;
    private String yzjWeb;
    private String productVersion;
    private boolean splittingRead;
    private boolean dtsEnable;
    private String docDomain;
    /**
     * Starts as an empty ArrayList, so a fresh account yields an empty list rather than null from
     * getDBInstanceList. It can still become null if setDBInstanceList is given null.
     */
    private List<DBInstance> dbInstanceList = new ArrayList<>();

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

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public String getSsoPlugin() {
        return ssoPlugin;
    }

    public void setSsoPlugin(String ssoPlugin) {
        this.ssoPlugin = ssoPlugin;
    }

    public String getUserSourceType() {
        return userSourceType;
    }

    public void setUserSourceType(String userSourceType) {
        this.userSourceType = userSourceType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getYzjOrgNo() {
        return yzjOrgNo;
    }

    public void setYzjOrgNo(String yzjOrgNo) {
        this.yzjOrgNo = yzjOrgNo;
    }

    public String getYzjUrl() {
        return yzjUrl;
    }

    public void setYzjUrl(String yzjUrl) {
        this.yzjUrl = yzjUrl;
    }

    public String getYzjWeb() {
        return yzjWeb;
    }

    public void setYzjWeb(String yzjWeb) {
        this.yzjWeb = yzjWeb;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public boolean isSplittingRead() {
        return splittingRead;
    }

    public void setSplittingRead(boolean splittingRead) {
        this.splittingRead = splittingRead;
    }

    public boolean isDtsEnable() {
        return dtsEnable;
    }

    public void setDtsEnable(boolean dtsEnable) {
        this.dtsEnable = dtsEnable;
    }

    public String getDocDomain() {
        return docDomain;
    }

    public void setDocDomain(String docDomain) {
        this.docDomain = docDomain;
    }

    /**
     * Returns the held list itself, not a copy, so adding to or removing from it changes this
     * account's databases.
     */
    public List<DBInstance> getDBInstanceList() {
        return dbInstanceList;
    }

    /**
     * Stores the given reference as is: later changes to that list show through this account, and
     * passing null leaves the account with no list.
     */
    public void setDBInstanceList(List<DBInstance> dbInstanceList) {
        this.dbInstanceList = dbInstanceList;
    }

    /**
     * Prints only the identifying fields, so no key file or other settings reach the logs.
     */
    @Override
    public String toString() {
        // Builds tenantId#accountId(accountName). For example, tenant "t1", account "100" and name
        // "Main" give "t1#100(Main)". A field that is unset prints as "null", since string
        // concatenation turns null into that text.
        return tenantId + '#' + accountId + '(' + accountName + ')';
    }
}
