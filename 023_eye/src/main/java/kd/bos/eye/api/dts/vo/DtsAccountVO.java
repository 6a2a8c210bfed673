/*
 * Plain bean for one account with DTS on: its id, its name and its tenant id. Each getter returns
 * what its setter last stored, or null.
 */
package kd.bos.eye.api.dts.vo;

/**
 * An account with DTS on.
 */
public class DtsAccountVO {
    private String accountId;
    private String accountName;
    private String tenantId;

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

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
