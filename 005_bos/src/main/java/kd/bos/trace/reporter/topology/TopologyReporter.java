/*
 * Turns spans that carry "topology.*" tags into TopologyData records, buffers them per reporting
 * thread and writes them in batches through StorageReporterRegister.esReporter. report() checks
 * the topology switch, converts the span, appends the record to the calling thread's queue under a
 * global count limit, and schedules that thread's TopologyReporterTask on a shared SetQueue. A
 * configurable number of daemon workers poll that SetQueue and run the tasks, each draining up to
 * the configured batch size. A thread-end listener drops the queues and tasks of thread ids that
 * are no longer alive.
 */
package kd.bos.trace.reporter.topology;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.govern.GovernConfigs;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.thread.ThreadEndClear;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.util.async.SetQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取调用链拓扑
 */
public class TopologyReporter implements InnerSpanReporter {
    private final static Logger log = LoggerFactory.getLogger(TopologyReporter.class);
    /**
     * Written by report() from the topology switch and read by the workers; it changes only when a
     * span is reported, so switching off pauses the workers only after the next report() call.
     */
    private static volatile boolean STOP = false;
    private static Map<Long, ConcurrentLinkedQueue<TopologyData>> topologyMaps = new ConcurrentHashMap();
    private static Map<Long, TopologyReporterTask> runnableMaps = new ConcurrentHashMap();
    private static SetQueue<TopologyReporterTask> queue = new SetQueue();
    private static AtomicInteger totalSpanCount = new AtomicInteger(0);
    private static AtomicInteger logWarnCount = new AtomicInteger(0);

    static {
        // The worker count is read once at class initialisation; later changes to the setting add
        // or remove no threads.
        for (int i = 0; i < GovernConfigs.getReportThreadNum(); i++) {
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        while (true) {
                            // While STOP is set, workers sleep 30 seconds per pass and leave
                            // buffered records in place; when nothing is scheduled, they sleep 5
                            // seconds.
                            if (!STOP) {
                                TopologyReporterTask runnable = queue.poll();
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
                        log.warn("TopologyReporter: run task of trace_span exception ", e);
                    }
                }
            }, "TopologyReporter-pull-" + i);
            t.setDaemon(true);
            t.start();
        }

        // Queues whose thread id is missing from the alive set are removed; their records are
        // counted as they are polled out under the queue lock, and that number is subtracted from
        // totalSpanCount, freeing room under the global limit.
        ThreadEndClear.addListener((threadidset) -> {
            List<Long> remove = new ArrayList<>();
            topologyMaps.forEach((k, v) -> {
                if (!threadidset.contains(k)) {
                    remove.add(k);
                }
            });
            remove.forEach((k) -> {
                ConcurrentLinkedQueue<TopologyData> q = topologyMaps.remove(k);
                if (q != null) {
                    synchronized (q) {
                        int n = 0;
                        while (q.poll() != null) {
                            n++;
                        }
                        totalSpanCount.addAndGet(-1 * n);
                    }
                }
            });
            remove.clear();
            runnableMaps.forEach((k, v) -> {
                if (!threadidset.contains(k)) {
                    remove.add(k);
                }
            });
            remove.forEach((k) -> runnableMaps.remove(k));
        });


    }


    /**
     * In wait mode the caller parks 30 ms at a time until the global count falls below the limit
     * or wait mode is switched off, then appends the record. Otherwise the caller's own queue is
     * emptied and the new record is not added; for example, with 25 records queued for this
     * thread, those 25 and the new one are lost.
     */
    private static void waitWhenFull(int maxQueueSize, ConcurrentLinkedQueue<TopologyData> topologyQueue, TopologyData topology) {
        if (GovernConfigs.isWait()) {
            while (totalSpanCount.get() >= maxQueueSize && GovernConfigs.isWait()) {
                LockSupport.parkNanos(30000000L);
            }
            //添加
            topologyQueue.add(topology);
            totalSpanCount.incrementAndGet();
        } else {
            int size;
            synchronized (topologyQueue) {
                size = topologyQueue.size();
                totalSpanCount.addAndGet(-1 * size);
                topologyQueue.clear();
            }
            // Only every Nth drop logs, N being GovernConfigs.getReportLogWarnNum(), and the
            // counter then restarts at zero.
            if (logWarnCount.incrementAndGet() == GovernConfigs.getReportLogWarnNum()) {
                log.warn("APICallReporter:list is full and trace_span lost " + size + " spans");
                logWarnCount.set(0);
            }

        }

    }

    /**
     * Returns null for a null span or for one without a "topology.srcService" tag, which report()
     * treats as nothing to send.
     */
    private static TopologyData spanConvertToTopologyData(InnerSpan span) {
        if (span == null) {
            return null;
        }
        TopologyData topology;
        Map<String, String> tagMap = span.tags();
        if (null != tagMap && tagMap.containsKey("topology.srcService")) {
            String destComponent = tagMap.get("topology.destComponent");
            // A destination component of "MService" yields a TopologyServiceData that also carries
            // the destination instance id from "topology.descServiceInstanceId".
            if ("MService".equals(destComponent)) {
                topology = new TopologyServiceData();
                topology.setSrcService(tagMap.get("topology.srcService"));
                topology.setDestService(tagMap.get("topology.descService"));
                topology.setDestComponent(destComponent);
                topology.setProtocol(tagMap.get("topology.protocol"));
                topology.setSrcAppId(tagMap.get("topology.srcAppId"));
                topology.setDescAppId(tagMap.get("topology.descAppId"));
                ((TopologyServiceData) topology).setSrcServiceInstanceId(tagMap.get("topology.srcServiceInstanceId"));
                ((TopologyServiceData) topology).setDestServiceInstanceId(tagMap.get("topology.descServiceInstanceId"));
                // Long.valueOf throws NumberFormatException when the timestamp tag is missing or
                // not numeric; report() catches and logs it, so that span is skipped.
                topology.setTimestamp(Long.valueOf(tagMap.get("topology.timestamp")));
                topology.setDurationMicros(Long.valueOf(String.valueOf(span.getAccumulatedMicros())));
            } else {
                topology = new TopologyData();
                topology.setSrcService(tagMap.get("topology.srcService"));
                topology.setDestService(tagMap.get("topology.descService"));
                topology.setSrcServiceInstanceId(tagMap.get("topology.srcServiceInstanceId"));
                topology.setDestComponent(tagMap.get("topology.destComponent"));
                topology.setProtocol(tagMap.get("topology.protocol"));
                topology.setSrcAppId(tagMap.get("topology.srcAppId"));
                topology.setDescAppId(tagMap.get("topology.descAppId"));
                topology.setTimestamp(Long.valueOf(tagMap.get("topology.timestamp")));
                topology.setDurationMicros(Long.valueOf(String.valueOf(span.getAccumulatedMicros())));
            }

            return topology;
        }
        return null;

    }


    @Override
    public void report(InnerSpan span) {

        try {
            //判断链路拓扑开关是否打开
            if (!GovernConfigs.getTopologyEnable()) {
                STOP = true;
                return;
            } else {
                STOP = false;
            }
            TopologyData topology = spanConvertToTopologyData(span);
            if (null == topology) {
                return;
            }
            long threadId = Thread.currentThread().getId();
            ConcurrentLinkedQueue<TopologyData> topologyQueue = topologyMaps.get(threadId);
            if (topologyQueue == null) {
                // Double-checked creation gives each thread id one queue and one task; the task is
                // stored before the queue, so any visible queue has a task to schedule.
                synchronized (topologyMaps) {
                    topologyQueue = topologyMaps.get(threadId);
                    if (topologyQueue == null) {
                        topologyQueue = new ConcurrentLinkedQueue();
                        runnableMaps.put(threadId, new TopologyReporterTask(threadId));
                        topologyMaps.put(threadId, topologyQueue);
                    }
                }
            }
            int maxQueueSize = GovernConfigs.getReportQueueSize();
            // Below the global limit the record is appended directly; at or above it, waitWhenFull
            // chooses between blocking and dropping.
            if (totalSpanCount.get() < maxQueueSize) {
                topologyQueue.add(topology);
                totalSpanCount.incrementAndGet();
            } else {
                waitWhenFull(maxQueueSize, topologyQueue, topology);
            }
            // The task is scheduled after every accepted span, even when waitWhenFull has just
            // emptied the queue.
            queue.putIfAbsent(runnableMaps.get(threadId));
        } catch (Exception e) {
            log.error("TopologyReporter report failure,The errorMessage is: " + e.getMessage(), e);
        }
    }

    /**
     * Drains one thread's queue; the same instance is reused across runs and re-schedules itself
     * while records remain.
     */
    static class TopologyReporterTask implements Runnable {
        private long threadid;
        /**
         * Read from configuration when the task is created, so a changed setting applies only to
         * tasks created afterwards.
         */
        private int batchSize = GovernConfigs.getReportBatchSize();
        private List<TopologyData> list = new ArrayList<>(batchSize);

        TopologyReporterTask(long threadid) {
            this.threadid = threadid;
        }

        @Override
        public void run() {
            ConcurrentLinkedQueue<TopologyData> topologyQueue = topologyMaps.get(this.threadid);
            if (topologyQueue == null || topologyQueue.size() == 0) {
                return;
            }
            // The lock keeps the thread-end cleanup and overflow clears from interleaving with the
            // drain and its counter update.
            synchronized (topologyQueue) {
                this.list.clear();
                int count = 0;
                try {
                    while (count < batchSize) {
                        TopologyData topology = topologyQueue.poll();
                        if (topology == null) {
                            break;
                        } else {
                            list.add(topology);
                        }
                        //写计数器
                        count++;
                    }
                } finally {
                    // Records already polled are counted down and written even if the loop fails
                    // part way through.
                    int size = list.size();
                    if (size > 0) {
                        totalSpanCount.getAndAdd(-1 * size);
                        //链路拓扑上报ES数据
                        StorageReporterRegister.esReporter(list.toArray(new TopologyData[size]));
                    }
                }
            }
            // With a batch size of 500 and 1,200 queued records, the task runs three times and
            // writes 500, 500 and 200.
            if (!topologyQueue.isEmpty()) {
                queue.putIfAbsent(this);
            }
        }
    }
}
