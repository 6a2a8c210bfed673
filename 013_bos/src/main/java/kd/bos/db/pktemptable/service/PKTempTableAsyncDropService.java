/*
 * A process-wide queue of drop requests, consumed by a fixed pool of worker threads. offer
 * enqueues a request and raises the drop-queue counter. Only the first call to start has effect;
 * it launches the configured reuse-thread count of workers, each looping on a ten-second poll.
 * Every request taken is timed by the drop cost metric. A failure is logged and, if the request
 * allows retry, handed to the delay service.
 */
package kd.bos.db.pktemptable.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.PKTempTableCostMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.db.pktemptable.utils.ExecutorServiceUtil;
import kd.bos.metric.Counter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops the tables handed to it on worker threads; a failed drop that may be retried goes to the
 * delay service.
 */
public class PKTempTableAsyncDropService implements PKTempTableDaemonService {
    private static final Logger log = LoggerFactory.getLogger(PKTempTableAsyncDropService.class);
    private static final PKTempTableAsyncDropService INSTANCE = new PKTempTableAsyncDropService();

    private final LinkedBlockingQueue<PKTempTableDropRequest> queue = new LinkedBlockingQueue<>();
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final Counter counter = PKTempTableMetrics.getDefault().asyncDropQueueCounter();

    static PKTempTableAsyncDropService getInstance() {
        return INSTANCE;
    }

    public void offer(PKTempTableDropRequest request) {
        // The queue is unbounded, so a non-null request is accepted, and the counter moves only
        // for what was actually queued.
        if (queue.offer(request)) {
            counter.inc();
        }
    }

    @Override
    public void start() {
        // compareAndSet turns repeated start calls into no-ops, so no extra pools are created.
        if (started.compareAndSet(false, true)) {
            int threads = PKTempTableConfig.getReuseThreadCount();
            ExecutorService es = ExecutorServiceUtil.newFixExecutorService(threads, getClass().getSimpleName());
            for (int i = 0; i < threads; i++) {
                es.submit(this::consume);
            }
        }
    }

    private void consume() {
        while (!Thread.currentThread().isInterrupted()) {
            PKTempTableDropRequest request;
            try {
                // The timed poll lets the loop recheck the interrupt flag every ten seconds; an
                // interrupt during the wait ends the worker.
                request = queue.poll(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (request == null) {
                continue;
            }
            // Decremented as soon as the request leaves the queue and before the drop, so the
            // counter shows the queue length, not the work still pending.
            counter.dec();
            try (PKTempTableCostMetric ignored = PKTempTableMetrics.getDefault().dropTable()) {
                request.drop();
            } catch (Exception e) {
                log.warn("PKTempTable drop {} failed: {}", request, e.getMessage());
                if (request.isRetry()) {
                    PKTempTableDropDelayService.getInstance().offer(request);
                }
            }
        }
    }
}
