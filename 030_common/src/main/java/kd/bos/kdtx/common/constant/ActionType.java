/*
 * Enumerates transaction action types, each with a numeric code and a display name, and resolves a
 * code back to its constant through a lookup map built once at class initialisation.
 */
package kd.bos.kdtx.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;

/**
 * 分布式事务触发行为类型定义表
 */
public enum ActionType {
    /**
     * Each name is fetched from BosRes once, when the constant is created, and then stored, so
     * getName never looks it up again.
     */
    TX_BEGIN(10, BosRes.get(Text.PROJECT_NAME, "ActionTypeTxBegin", "开启事务")),
    BRANCH_REGISTER(20, BosRes.get(Text.PROJECT_NAME, "ActionTypeBranchRegister", "分支事务注册")),
    BRANCH_REPORT(21, BosRes.get(Text.PROJECT_NAME, "ActionTypeBranchReport", "分支事务上报")),
    TX_COMMIT(30, BosRes.get(Text.PROJECT_NAME, "ActionTypeTxCommit", "事务提交")),
    BRANCH_COMMIT(40, BosRes.get(Text.PROJECT_NAME, "ActionTypeBranchCommit", "分支事务提交")),
    TX_ROLLBACK(50, BosRes.get(Text.PROJECT_NAME, "ActionTypeTxRollback", "事务回滚")),
    BRANCH_ROLLBACK(60, BosRes.get(Text.PROJECT_NAME, "ActionTypeBranchRollback", "分支事务回滚")),
    TX_COMPENSATE(70, BosRes.get(Text.PROJECT_NAME, "ActionTypeTxCompensate", "事务补偿"));


    private int code;

    private String name;

    private static final Map<Integer, ActionType> MAP;

    static {
        // The codes are distinct, so each constant keeps its own entry in the map.
        MAP = new HashMap<>(values().length);
        for (ActionType enumVal : values()) {
            MAP.put(enumVal.code, enumVal);
        }
    }

    ActionType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static ActionType get(int code) {
        ActionType enumVal = MAP.get(code);
        if (enumVal == null) {
            // An unknown code such as 25 throws IllegalArgumentException rather than returning
            // null.
            throw new IllegalArgumentException("Unknown enumVal[" + code + "]");
        }
        return enumVal;
    }

}
