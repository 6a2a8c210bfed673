/*
 * Buffers exportable trace spans per reporting thread and ships them in batches from background
 * workers. report() appends each span to a queue keyed by the calling thread's id, keeps a global
 * count of buffered spans against a configured limit, and schedules that thread's RunnerTask on a
 * shared SetQueue. Three daemon threads poll that SetQueue while the "gov.trace.enable" system
 * property is true and run each task. A task drains up to 1000 spans, discards short ones and
 * hands the rest to the Kafka or standard sender. A thread-end listener discards the queues and
 * tasks of thread ids that are no longer alive.
 */
package kd.bos.trace.reporter.sword;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.govern.GovernConfigs;
import kd.bos.thread.ThreadEndClear;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.trace.reporter.sword.kafka.TracerKafkaReport;
import kd.bos.trace.reporter.sword.standard.TracerStandardReport;
import kd.bos.util.async.SetQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see InnerSpanReporter
 * @see TracerStandardReport
 * @see TracerKafkaReport
 */
public class SwordReport implements InnerSpanReporter {

    private final static Logger log = LoggerFactory.getLogger(SwordReport.class);
    private static boolean STOP = false;
    /**
     * Per-thread span buffers keyed by Thread.getId(); each queue also serves as the lock for
     * draining, clearing and the matching counter updates.
     */
    private static Map<Long, ConcurrentLinkedQueue<InnerSpan>> spanMaps = new ConcurrentHashMap();
    private static Map<Long, RunnerTask> runnableMaps = new ConcurrentHashMap();
    private static SetQueue<RunnerTask> queue = new SetQueue();
    /**
     * Spans buffered across all queues; it goes up on enqueue and down on send, time-filter drop,
     * overflow clear and thread-end clear, and it is compared against
     * GovernConfigs.getReportQueueSize().
     */
    private static AtomicInteger totalSpanCount = new AtomicInteger(0);
    private static AtomicInteger logWarnCount = new AtomicInteger(0);

    static {
        for (int i = 0; i < 3; i++) {
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        while (true) {
                            // The switch is read on every pass, so reporting can be turned on or
                            // off at runtime; while it is off, buffered spans stay queued and the
                            // worker only sleeps 30 seconds at a time.
                            if (isOpen()) {
                                RunnerTask runnable = queue.poll();
                                if (runnable != null) {
                                    runnable.run();
                                } else {
                                    TimeUnit.SECONDS.sleep(5L);
                                }
                            } else {
                                TimeUnit.SECONDS.sleep(30L);
                            }
                        }
                    } catch (Exception e) {
                        log.warn("SwordReport: run task of trace_span exception ", e);
                    }
                }
            }, "SwordReport-poll-" + i);
            t.setDaemon(true);
            t.start();
        }
        // Buffers whose key is missing from the alive set are removed, and their remaining spans
        // are subtracted from totalSpanCount under the queue lock, so the subtraction cannot
        // interleave with a RunnerTask draining the same queue.
        ThreadEndClear.addListener((threadidSet) -> {
            List<Long> remove = new ArrayList<>();
            spanMaps.forEach((k, v) -> {
                if (!threadidSet.contains(k)) {
                    remove.add(k);
                }
            });
            remove.forEach((k) -> {
                ConcurrentLinkedQueue<InnerSpan> spans = spanMaps.remove(k);
                if (spans != null) {
                    synchronized (spans) {
                        totalSpanCount.addAndGet(-1 * spans.size());
                        spans.clear();
                    }
                }
            });
            remove.clear();
            runnableMaps.forEach((k, v) -> {
                if (!threadidSet.contains(k)) {
                    remove.add(k);
                }
            });
            remove.forEach((k) -> runnableMaps.remove(k));
        });
    }

    private static boolean isOpen() {
        return Boolean.getBoolean("gov.trace.enable");
    }

    private static boolean isAllowType(String type) {
        return "WebRequest".equals(type) || "MQConsumer".equals(type) || "ThreadPool".equals(type);
    }

    @Override
    public void report(InnerSpan span) {
        try {
            if (span.isExportable()) {
                //同步上报模式下不入队
                if (GovernConfigs.getReportDebugSync()) {
                    return;
                }
                long threadId = Thread.currentThread().getId();
                ConcurrentLinkedQueue<InnerSpan> spanQueue = spanMaps.get(threadId);
                if (spanQueue == null) {
                    // Double-checked creation gives each thread id one queue and one task; the
                    // task is stored before the queue, so any queue that is visible already has a
                    // task to schedule.
                    synchronized (spanMaps) {
                        spanQueue = spanMaps.get(threadId);
                        if (spanQueue == null) {
                            spanQueue = new ConcurrentLinkedQueue();
                            runnableMaps.put(threadId, new RunnerTask(threadId));
                            spanMaps.put(threadId, spanQueue);
                        }
                    }
                }
                int maxQueueSize = GovernConfigs.getReportQueueSize();
                // Below the global limit the span is appended directly; at or above it,
                // waitWhenFull chooses between blocking and dropping.
                if (totalSpanCount.get() < maxQueueSize) {
                    spanQueue.add(span);
                    totalSpanCount.incrementAndGet();
                } else {
                    waitWhenFull(maxQueueSize, spanQueue, span);
                }
                // The task is scheduled after every accepted span, even when waitWhenFull has just
                // emptied the queue.
                queue.putIfAbsent(runnableMaps.get(threadId));
            }
        } catch (Exception e) {
            log.error("SwordReport report failure,The errorMessage is :" + e.getMessage(), e);
        }
    }

    /**
     * In wait mode the caller parks 30 ms at a time until workers bring the global count below the
     * limit or wait mode is switched off, then appends the span. Otherwise the caller's own buffer
     * is emptied and the new span is not queued; for example, with 40 spans buffered for this
     * thread, those 40 and the new one are lost.
     */
    private void waitWhenFull(int maxQueueSize, ConcurrentLinkedQueue<InnerSpan> spanQueue, InnerSpan span) {
        if (GovernConfigs.isWait()) {
            while (totalSpanCount.get() >= maxQueueSize && GovernConfigs.isWait()) {
                LockSupport.parkNanos(30000000L);
            }
            //添加
            spanQueue.add(span);
            totalSpanCount.incrementAndGet();
        } else {
            int size;
            synchronized (spanQueue) {
                size = spanQueue.size();
                totalSpanCount.addAndGet(-1 * size);
                spanQueue.clear();
            }
            // With a warn setting of 100, only the 100th overflow clear logs its span count and
            // then resets the counter.
            if (logWarnCount.incrementAndGet() == GovernConfigs.getReportLogWarnNum()) {
                log.warn("SwordReport:list is full and trace_span lost " + size + " spans");
                logWarnCount.set(0);
            }

        }

    }

    /**
     * Drains the buffer of one thread id in batches; the same instance is reused for every run and
     * re-schedules itself while spans remain.
     */
    static class RunnerTask implements Runnable {

        private long threadId;
        private int batchSize = 1000;
        private List<InnerSpan> list = new ArrayList<>(batchSize);

        RunnerTask(long threadId) {
            this.threadId = threadId;
        }

        @Override
        public void run() {
            // Both flags are read per run, so switching between the Kafka and standard sender
            // takes effect from the next batch.
            boolean isKafka = Boolean.getBoolean("trace.reporter.sword.kafka.enable");
            boolean isVip = Boolean.getBoolean("trace.reporter.sword.vip.enable");
            ConcurrentLinkedQueue<InnerSpan> queue = spanMaps.get(threadId);
            if (queue != null && queue.size() != 0) {
                // Holding the queue lock keeps overflow clears and thread-end clears from running
                // between the polls and the counter update.
                synchronized (queue) {
                    list.clear();
                    int count = 0;
                    try {
                        for (; count < batchSize; count++) {
                            InnerSpan innerSpan = queue.poll();
                            if (innerSpan == null) {
                                break;
                            }
                            if (isDroppedByTimeFilter(innerSpan)) {
                                totalSpanCount.decrementAndGet();
                            } else {
                                list.add(innerSpan);
                            }
                        }
                    } finally {
                        // Spans already polled are counted down and sent even if polling threw
                        // part way through the loop.
                        int size = list.size();
                        if (size > 0) {
                            totalSpanCount.getAndAdd(-1 * size);
                            if (isKafka || isVip) {
                                TracerKafkaReport.send(list);
                            } else {
                                TracerStandardReport.send(list);
                            }
                        }
                    }
                }
                // Leftovers re-schedule the task: 2,500 buffered spans go out as batches of up to
                // 1,000, 1,000 and 500 over three runs.
                if (!queue.isEmpty()) {
                    SwordReport.queue.putIfAbsent(this);
                }
            }
        }

        /**
         * Unless "gov.report.filter.time.enable" is set to something other than true, spans
         * shorter than "gov.report.filter.time" microseconds (default 1000) are dropped; a span of
         * 800 is dropped and one of 1,200 is sent.
         */
        boolean isDroppedByTimeFilter(InnerSpan innerSpan) {

            if (Boolean.parseBoolean(System.getProperty("gov.report.filter.time.enable", "true"))) {
                long filterTime = Integer.getInteger("gov.report.filter.time", 1000).intValue();
                return innerSpan.getDurationMicros() < filterTime;
            }
            return false;
        }
    }
}
