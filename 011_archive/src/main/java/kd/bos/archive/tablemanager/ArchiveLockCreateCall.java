/*
 * Runs a table-creation callback under a distributed lock keyed by the table name. If the callback
 * has not set the result flag after DLock.lock returns, lockAndCall sleeps 100 ms and retries. Any
 * exception, including one from the callback or an interrupt during the sleep, is wrapped by
 * ExceptionUtil and rethrown.
 */
package kd.bos.archive.tablemanager;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.xdb.dlock.DLock;
import kd.bos.xdb.exception.ExceptionUtil;

public interface ArchiveLockCreateCall {

    void call() throws SQLException;

    static void lockAndCall(String table, ArchiveLockCreateCall call) {
        String lockKey = "/archive/create/" + table;
        try {
            AtomicBoolean result = new AtomicBoolean();
            // 未拿到锁执行时，等待后重试
            while (true) {
                DLock.lock(lockKey, () -> {
                    call.call();
                    result.set(true);
                    return null;
                });

                if (result.get()) {
                    break;
                }

                Thread.sleep(100);
            }
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }
}
