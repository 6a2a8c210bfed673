/*
 * Reads distributed-transaction timeouts and retry counts from JVM system properties through
 * Integer.getInteger, which falls back to a fixed default when a property is absent or not a valid
 * integer. Each getter reads its property again on every call, so a property changed at runtime
 * takes effect on the next call. getRetriesByType maps an InvokeType to one of these retry
 * getters.
 */
package kd.bos.kdtx.common.config;

import kd.bos.kdtx.common.constant.InvokeType;

/**
 * 分布式事务配置读取类, 从运行参数变量读取, 未配置时取默认值
 */
public class DtxConfig {

    public static int getTxDispatchServiceTimeout() {
        // The default 300 * 1000 gives 300000; the other timeout defaults use the same
        // count-times-1000 form, for example 5 * 1000 = 5000 for txBegin.
        return Integer.getInteger("kdtx.txDispatchService.timeout", 300 * 1000);
    }

    /**
     * Defaults to 0 retries; because Integer.getInteger decodes the text, values such as 0x3 are
     * accepted too.
     */
    public static int getTxDispatchServiceRetries() {
        return Integer.getInteger("kdtx.txDispatchService.retries", 0);
    }

    public static int getBranchDispatchServiceTimeout() {
        return Integer.getInteger("kdtx.branchDispatchService.timeout", 180 * 1000);
    }

    public static int getBranchDispatchServiceRetries() {
        return Integer.getInteger("kdtx.branchDispatchService.retries", 0);
    }

    public static int getTxBeginTimeout() {
        return Integer.getInteger("kdtx.txBegin.timeout", 5 * 1000);
    }

    public static int getTxBeginRetries() {
        return Integer.getInteger("kdtx.txBegin.retries", 0);
    }

    /**
     * Separate from getTxBeginRetries: getRetriesByType uses this local count, not the
     * kdtx.txBegin.retries one.
     */
    public static int getTxBeginLocalRetries() {
        return Integer.getInteger("kdtx.txBegin.local.retries", 1);
    }

    public static int getTxCommitTimeout() {
        return Integer.getInteger("kdtx.txCommit.timeout", 120 * 1000);
    }

    public static int getTxCommitRetries() {
        return Integer.getInteger("kdtx.txCommit.retries", 1);
    }

    public static int getTxCommitLocalRetries() {
        return Integer.getInteger("kdtx.txCommit.local.retries", 1);
    }

    public static int getTxRollbackTimeout() {
        return Integer.getInteger("kdtx.txRollback.timeout", 120 * 1000);
    }

    public static int getTxRollbackRetries() {
        return Integer.getInteger("kdtx.txRollback.retries", 1);
    }

    public static int getTxRollbackLocalRetries() {
        return Integer.getInteger("kdtx.txRollback.local.retries", 1);
    }

    public static int getBranchRegisterTimeout() {
        return Integer.getInteger("kdtx.branchRegister.timeout", 3 * 1000);
    }

    public static int getBranchRegisterRetries() {
        return Integer.getInteger("kdtx.branchRegister.retries", 1);
    }

    public static int getBranchRegisterLocalRetries() {
        return Integer.getInteger("kdtx.branchRegister.local.retries", 1);
    }

    public static int getBranchPrepareTimeout() {
        return Integer.getInteger("kdtx.branchPrepare.timeout", 8 * 1000);
    }

    public static int getBranchPrepareRetries() {
        return Integer.getInteger("kdtx.branchPrepare.retries", 3);
    }

    public static int getBranchPrepareLocalRetries() {
        return Integer.getInteger("kdtx.branchPrepare.local.retries", 0);
    }

    public static int getBranchCommitTimeout() {
        return Integer.getInteger("kdtx.branchCommit.timeout", 600 * 1000);
    }

    public static int getBranchCommitRetries() {
        return Integer.getInteger("kdtx.branchCommit.retries", 3);
    }

    public static int getBranchCommitLocalRetries() {
        return Integer.getInteger("kdtx.branchCommit.local.retries", 0);
    }

    public static int getBranchRollbackTimeout() {
        return Integer.getInteger("kdtx.branchRollback.timeout", 8 * 1000);
    }

    public static int getBranchRollbackRetries() {
        return Integer.getInteger("kdtx.branchRollback.retries", 3);
    }

    public static int getBranchRollbackLocalRetries() {
        return Integer.getInteger("kdtx.branchRollback.local.retries", 0);
    }

    /**
     * 从 -Dkdtx.compensate.local.retries="1" 取人工补偿分支的重试次数
     */
    public static int getBranchCompensateRetries() {
        return Integer.getInteger("kdtx.compensate.local.retries", 0);
    }

    /**
     * 根据调用类型，取重试次数
     */
    public static int getRetriesByType(InvokeType invokeType) {
        // A null invokeType throws NullPointerException here, since a switch on an enum
        // dereferences it.
        switch (invokeType) {
            case BRANCH_REGISTER:
                return getBranchRegisterLocalRetries();
            case PREPARE:
                return getBranchPrepareLocalRetries();
            case BRANCH_COMMIT:
                return getBranchCommitLocalRetries();
            case BRANCH_ROLLBACK:
                return getBranchRollbackLocalRetries();
            // Transaction commit and rollback use the non-local retries properties, while the
            // branch cases and TX_BEGIN use the local ones; with no properties set, TX_COMMIT
            // gives 1 and PREPARE gives 0.
            case TX_COMMIT:
                return getTxCommitRetries();
            case TX_ROLLBACK:
                return getTxRollbackRetries();
            case MANUAL_COMPENSATE:
                return getBranchCompensateRetries();
            case TX_BEGIN:
                return getTxBeginLocalRetries();
            // BRANCH_REPORT falls through to here, so it always gets 0 retries.
            default:
                return 0;
        }
    }
}
