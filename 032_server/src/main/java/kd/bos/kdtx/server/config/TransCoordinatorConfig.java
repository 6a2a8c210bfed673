/*
 * Static accessors that read coordinator tuning values from JVM system properties through
 * Integer.getInteger. Each accessor reads the property again on every call and returns its default
 * when the property is absent or not a valid integer. Callers that cache a result, as the SQL
 * fragment class does, do not see later property changes.
 */
package kd.bos.kdtx.server.config;

public class TransCoordinatorConfig {

    //超过该时间，提交callback未返回，进行重试提交操作
    public static int getTaskCommitTimeout() {
        // Default 1800; read by the exceptional-task SQL fragment to compare against
        // trs.fupdate_time for commit-stage rows.
        return Integer.getInteger("kdtx.commit.timeout", 1800);
    }

    //【单位：次】最大提交重试次数
    public static int getTaskCommitRetryMax() {
        return Integer.getInteger("kdtx.commit.retryMax", 5);
    }

    //超过该时间，prepare callback未返回，进行回滚操作
    public static int getTaskPrepareTimeout() {
        return Integer.getInteger("kdtx.prepare.timeout", 1800);
    }

    //超过该时间，rollback callback未返回，进行回滚重试
    public static int getTaskRollbackTimeout() {
        return Integer.getInteger("kdtx.rollback.timeout", 1800);
    }

    //【单位：次】最大回滚重试次数
    public static int getTaskRollbackRetryMax() {
        return Integer.getInteger("kdtx.rollback.retryMax", 5);
    }

    //超过该时间，已提交或已回滚的事务，进行clear操作
    public static int getTaskClearExpiredTime() {
        // Default 15; unlike the timeouts above, it has a separate property prefix, kdtx.task.
        return Integer.getInteger("kdtx.task.expireTime", 15);
    }

    //正常提交、回滚时间
    public static int getTriggerHour() {
        return Integer.getInteger("kdtx.task.triggerHour", 1);
    }

    /**
     * Default 300, read from kdtx.task.lockTimeout.
     */
    public static int getTaskLockTimeout() {
        return Integer.getInteger("kdtx.task.lockTimeout", 300);
    }

    public static int getTaskDelay() {
        return Integer.getInteger("kdtx.task.delay", 60);
    }

    /**
     * Core and max pool sizes default to 10 and 50; keep core at or below max when overriding.
     */
    public static int getThreadCoreNum() {
        return Integer.getInteger("kdtx.thread.pool.core", 10);
    }

    public static int getThreadMaxNum() {
        return Integer.getInteger("kdtx.thread.pool.max", 50);
    }
}
