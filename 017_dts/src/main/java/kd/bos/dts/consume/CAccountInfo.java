package kd.bos.dts.consume;

/**
 * The account and tenant a consuming task works for.
 */
public class CAccountInfo {
    private final String accountid;
    private final String tenantid;

    public CAccountInfo(String accountid, String tenantid) {
        this.accountid = accountid;
        this.tenantid = tenantid;
    }

    public String getAccountid() {
        return accountid;
    }

    public String getTenantid() {
        return tenantid;
    }
}
