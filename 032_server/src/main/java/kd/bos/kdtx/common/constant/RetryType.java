/*
 * Three retry kinds coded 1 to 3, starting at 1 rather than 0, each with a snake_case name and no
 * lookup by code.
 */
package kd.bos.kdtx.common.constant;

/**
 * 人工补偿的重试类型：提交重试、回滚重试、prepare 超时回滚
 */
public enum RetryType {
    COMMIT_RETRY(1, "commit_retry"),
    ROLLBACK_RETRY(2, "rollback_retry"),
    PREPARE_TIMEOUT(3, "prepare_timeout");

    private int code;
    private String name;

    RetryType(int code, String name) {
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
