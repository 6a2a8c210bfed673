/*
 * Is a singleton daemon that reclaims borrowed tables held past their deadline. Handles register
 * into a deque for their tenant#account on borrow and are removed on close. Each doTask pass looks
 * only at the head of each deque. It removes a head that is timed out or closed and force-closes
 * it if it is still open. It then sleeps 10 ms if any deque had entries, or 500 ms otherwise.
 */
package kd.bos.db.pktemptable.service;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.metric.Counter;

/**
 * 表使用超时检查服务,定时扫描超时表进行回收
 *
 */
public class PKTempTableUseTimeoutCheckService extends AbstractPKTempTableDaemonService {

    private final static PKTempTableUseTimeoutCheckService INSTANCE = new PKTempTableUseTimeoutCheckService();
    private final Map<String, LinkedBlockingDeque<AbstractPKTempTable>> mapQueue;
    private final Counter queueCounter;

    PKTempTableUseTimeoutCheckService() {
        super("PKTempTableUseTimeoutCheckService");
        this.mapQueue = new ConcurrentHashMap<>(64);
        this.queueCounter = PKTempTableMetrics.getDefault().useTimeCheckQueueCounter();
    }

    public static PKTempTableUseTimeoutCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * 注册待检查的表
     */
    public void register(AbstractPKTempTable table) {
        String key = getKey(table);
        // Created lazily for each tenant#account key; the deque is unbounded, so offer succeeds
        // and the counter is incremented.
        LinkedBlockingDeque<AbstractPKTempTable> queue = mapQueue.computeIfAbsent(key, k -> new LinkedBlockingDeque<>());
        if (queue.offer(table)) {
            queueCounter.inc();
        }
    }

    /**
     * 取消注册
     */
    public void unRegister(AbstractPKTempTable table) {
        String key = getKey(table);
        // Can create an empty deque for a key that was never registered.
        LinkedBlockingDeque<AbstractPKTempTable> queue = mapQueue.computeIfAbsent(key, k -> new LinkedBlockingDeque<>());
        // When doTask has already removed the table, remove returns false and the counter is not
        // changed again.
        if (queue.remove(table)) {
            queueCounter.dec();
        }
    }

    /**
     * 以租户+帐套维度作为待检查的队列
     *
     * @param table 表
     * @return 字符串Key
     */
    private String getKey(AbstractPKTempTable table) {
        RequestContextInfo rc = table.getContext();
        return rc.getTenantId() + '#' + rc.getAccountId();
    }

    /**
     * 服务检查逻辑
     */
    @Override
    protected void doTask() throws InterruptedException {
        Collection<LinkedBlockingDeque<AbstractPKTempTable>> values = mapQueue.values();
        boolean queueEmpty = true;
        for (LinkedBlockingDeque<AbstractPKTempTable> queue : values) {
            if (queue == null) {
                continue;
            }
            // Only the head is examined in each pass; entries behind it wait until the head leaves
            // the deque.
            if (queue.peek() != null) {
                queueEmpty = false;
                AbstractPKTempTable table = queue.peek();
                if (table.isTimeout() || table.isClosed()) {
                    // A false result means the table was already removed by another thread, so it
                    // is skipped.
                    if (!queue.remove(table)) {
                        continue;
                    }
                    // The counter is decremented here because the unRegister inside close(true) no
                    // longer finds the removed table and skips its own decrement.
                    queueCounter.dec();
                    // A handle that is already closed is only dropped; an open one is
                    // force-closed, which logs its borrow stack when that is enabled.
                    if (!table.isClosed()) {
                        table.close(true);
                    }
                }
            }
        }
        // 休眠控制空转
        if (queueEmpty) {
            // 500 ms when every deque was empty, 10 ms otherwise.
            this.sleep(500);
        } else {
            this.sleep(10);
        }
    }

    /**
     * 不需要额外休眠
     */
    @Override
    protected long pauseMillis() {
        // No pause is added between passes, because doTask does its own sleeping.
        return 0L;
    }

    @Override
    protected long getDelayStartMillis() {
        // The check starts with no delay.
        return 0;
    }
}
