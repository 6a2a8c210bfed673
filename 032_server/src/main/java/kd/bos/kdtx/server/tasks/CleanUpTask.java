/*
 * Runs HistoryCleaner as a task under the lock key kdtx.clean-task in the thread
 * CleanUpTask-Thread, through the LockTemplate base. Each run builds a fresh cleaner and logs any
 * exception instead of letting it leave execute.
 */
package kd.bos.kdtx.server.tasks;

import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.tasks.template.LockTemplate;

/**
 * 清除过期数据任务
 */
public class CleanUpTask extends LockTemplate {
    private static final String THREAD_NAME = "CleanUpTask-Thread";
    private static final String LOCK_KEY = "kdtx.clean-task";

    public CleanUpTask() {
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
    }

    @Override
    protected void execute() {
        HistoryCleaner historyCleaner = new HistoryCleaner();
        try {
            historyCleaner.clean();
        } catch (Exception e) {
            ExceptionLogger.error(CleanUpTask.class, "history data clean error.", e);
        }
    }
}
