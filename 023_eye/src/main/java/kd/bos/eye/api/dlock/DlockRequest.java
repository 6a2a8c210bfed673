/*
 * Request bean for the dlock page. It extends ApiRequest with the account and the lock paths to
 * force-unlock or clear.
 */
package kd.bos.eye.api.dlock;

import kd.bos.eye.util.ApiRequest;

/**
 * The dlock page's request: the lock to force unlock or clear in an account.
 */
public class DlockRequest extends ApiRequest {
    private String accountId;
    /**
     * unLockPath and clearPath are independent fields; this bean does not require either one to be
     * set.
     */
    private String unLockPath;
    private String clearPath;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUnLockPath() {
        return unLockPath;
    }

    public void setUnLockPath(String unLockPath) {
        this.unLockPath = unLockPath;
    }

    public String getClearPath() {
        return clearPath;
    }

    public void setClearPath(String clearPath) {
        this.clearPath = clearPath;
    }
}
