/*
 * Lists global transaction states with codes 0 to 7 and display names, and maps a code back to its
 * constant through a static map built once when the class loads. The two grouping methods build a
 * new array on every call, so a caller may change what it gets. EnumUtils.toString can join such
 * an array into a code list.
 */
package kd.bos.kdtx.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 全局事务状态定义表，码值与 t_cbs_dtx_transaction.fstatus 一致
 */
public enum GlobalTxStatus implements Status {

    NOT_FOUND(0, "NotFound"),
    PREPARING(1, "Preparing"),
    COMMITTING(2, "Committing"),
    ROLLBACKING(3, "RollBacking"),
    COMMITTED(4, "Committed"),
    ROLLBACKED(5, "RollBacked"),
    ROLLBACK_FAILED(6, "RollbackFailed"),
    COMMIT_FAILED(7, "CommitFailed");

    private int code;

    private String name;

    private static final Map<Integer, GlobalTxStatus> MAP;

    static {
        // The map is sized to the number of constants; all eight codes differ, so no entry
        // overwrites another.
        MAP = new HashMap<>(values().length);
        for (GlobalTxStatus status : values()) {
            MAP.put(status.code, status);
        }
    }

    GlobalTxStatus(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * 未知的状态码返回null
     */
    public static GlobalTxStatus get(int code) {
        // The int is boxed for the lookup, so get(4) gives COMMITTED.
        return MAP.get(code);
    }

    /**
     * 已结束的事务状态
     */
    public static GlobalTxStatus[] getFinished() {
        // Both groups leave out NOT_FOUND and PREPARING, and they share no state, so a status
        // falls in at most one of them.
        return new GlobalTxStatus[] { COMMITTED, ROLLBACKED };
    }

    /**
     * 可人工补偿的异常事务状态：提交异常、回滚异常、提交/回滚未完成
     */
    public static GlobalTxStatus[] getCompensateEnable() {
        return new GlobalTxStatus[] { COMMITTING, ROLLBACKING, ROLLBACK_FAILED, COMMIT_FAILED };
    }
}
