/*
 * Lists branch transaction states with codes 1 to 7 and English names, and maps a code back to its
 * constant through a map built at class load.
 */
package kd.bos.kdtx.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 分支事务状态定义表
 */
public enum BranchStatus implements Status {

    /**
     * get() matches on these codes, not on ordinal(), so reordering the constants leaves lookups
     * unchanged, while editing a code changes them.
     */
    PREPARING(1, "Preparing"),
    COMMITTING(2, "Committing"),
    ROLLBACKING(3, "RollBacking"),
    COMMITTED(4, "Committed"),
    ROLLBACKED(5, "RollBacked"),
    ROLLBACK_FAILED(6, "RollbackFailed"),
    COMMIT_FAILED(7, "CommitFailed");

    private int code;

    private String name;

    private static final Map<Integer, BranchStatus> MAP;

    static {
        MAP = new HashMap<>(values().length);
        for (BranchStatus status : values()) {
            MAP.put(status.code, status);
        }
    }

    BranchStatus(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static BranchStatus get(int code) {
        BranchStatus status = MAP.get(code);
        if (null == status) {
            // Codes outside 1 to 7, such as 0, throw IllegalArgumentException instead of returning
            // null.
            throw new IllegalArgumentException("Unknown ServiceStatus[" + code + "]");
        }
        return status;
    }
}
