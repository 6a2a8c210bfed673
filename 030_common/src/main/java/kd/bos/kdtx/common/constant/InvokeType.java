/*
 * Enumerates distributed-transaction call types with numeric codes, resolves codes through a map
 * built at class load, and sorts each type into a transaction group or a branch group.
 * DtxConfig.getRetriesByType switches on these constants to pick retry counts.
 */
package kd.bos.kdtx.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 分布式事务调用类型定义表
 */
public enum InvokeType {

    TX_BEGIN(1, "tx_begin"),
    PREPARE(2, "prepare"),
    BRANCH_REGISTER(3, "branch_register"),
    TX_COMMIT(4, "tx_commit"),
    BRANCH_COMMIT(5, "branch_commit"),
    TX_ROLLBACK(6, "tx_rollback"),
    BRANCH_ROLLBACK(7, "branch_rollback"),
    BRANCH_REPORT(8, "branch_report"),
    /**
     * Code 9 is unused, so get(9) throws IllegalArgumentException like any other unknown code.
     */
    MANUAL_COMPENSATE(10, "manual_compensate");

    private int code;

    private String name;

    private static final Map<Integer, InvokeType> MAP;

    static {
        MAP = new HashMap<>(values().length);

        for (InvokeType enumVal : values()) {
            MAP.put(enumVal.code, enumVal);
        }
    }

    InvokeType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static InvokeType get(int code) {
        InvokeType enumVal = MAP.get(code);
        if (enumVal == null) {
            throw new IllegalArgumentException("Unknown enumVal[" + code + "]");
        }
        return enumVal;
    }


    /**
     * 判断指定调用类型，是否合法
     */
    public static boolean assertInvokeType(InvokeType invokeType) {
        // True for 8 of the 9 constants; MANUAL_COMPENSATE is in neither group and null matches
        // nothing, so both return false.
        return isTxType(invokeType) || isBranchType(invokeType);
    }


    /**
     * 是否为分支事务调用
     */
    public static boolean isBranchType(InvokeType invokerType){
        return PREPARE == invokerType
                || BRANCH_COMMIT == invokerType
                || BRANCH_ROLLBACK == invokerType
                ;
    }

    /**
     * 是否为事务调用
     */
    public static boolean isTxType(InvokeType invokerType){
        // BRANCH_REGISTER and BRANCH_REPORT count as transaction calls here, not as branch calls.
        return TX_BEGIN == invokerType
                || BRANCH_REGISTER == invokerType
                || BRANCH_REPORT == invokerType
                || TX_COMMIT == invokerType
                || TX_ROLLBACK == invokerType
                ;
    }
}
