/*
 * Two outcomes coded SUCCESS 0 and FAIL 1, each with a lowercase name and no reverse lookup from
 * code.
 */
package kd.bos.kdtx.common.constant;

/**
 * 分支事务操作结果（分支上报时的 prepare 结果）
 */
public enum TxOperationResult {
    SUCCESS(0, "success"),
    FAIL(1, "fail");

    private int code;
    private String name;

    TxOperationResult(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
