/*
 * Hands closed tables to a fixed pool of worker threads that reuse or drop them off the caller's
 * thread. offer puts each table on an unbounded queue and raises a queue-size counter; each worker
 * polls with a 10 second timeout, calls reuseImmediate and lowers the counter. start is guarded so
 * the pool is created once; tables offered before start wait in the queue.
 */
package kd.bos.db.pktemptable.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.db.pktemptable.utils.DiscardUtil;
import kd.bos.db.pktemptable.utils.ExecutorServiceUtil;
import kd.bos.metric.Counter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKTempTableAsyncReuseService implements PKTempTableDaemonService {
    private static final Logger log = LoggerFactory.getLogger(PKTempTableAsyncReuseService.class);
    private static final PKTempTableAsyncReuseService INSTANCE = new PKTempTableAsyncReuseService();

    private final LinkedBlockingQueue<InnerPKTempTable> queue = new LinkedBlockingQueue<>();

    private final AtomicBoolean started = new AtomicBoolean(false);

    private final Counter counter = PKTempTableMetrics.getDefault().asyncReuseQueueCounter();

    public void offer(InnerPKTempTable table) {
        // The queue has no capacity bound, so offer succeeds and the counter rises for each table.
        if (queue.offer(table)) {
            this.counter.inc();
        }
    }

    static PKTempTableAsyncReuseService getInstance() {
        return INSTANCE;
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            start0();
        }
    }

    private void start0() {
        ExecutorService executorService = ExecutorServiceUtil
                .newFixExecutorService(PKTempTableConfig.getReuseThreadCount(), this.getClass().getSimpleName());
        // One task is submitted per configured thread, so each worker runs a single endless loop.
        for (int i = 0; i < PKTempTableConfig.getReuseThreadCount(); i++) {
            executorService .submit(() -> {
                for (; ; ) {
                    try {
                        // The timeout wakes an idle worker every 10 seconds to loop again on a
                        // null result.
                        final InnerPKTempTable table = queue.poll(10, TimeUnit.SECONDS);
                        if (table != null) {
                            table.reuseImmediate();
                            this.counter.dec();
                        }
                    } catch (Exception ex) {
                        log.warn("PKTempTableTask:{} execute exception,msg: {}", Thread.currentThread().getName(), ex.getMessage(), ex);
                        // An interrupt, from the poll or the one-second back-off sleep, ends this
                        // worker for good.
                        if (ex instanceof InterruptedException) {
                            return;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException interruptedException) {
                            //ignore interrupted exception.
                            DiscardUtil.discard(interruptedException);
                            return;
                        }
                    }
                }
            });
        }
    }
}
