/*
 * Is the shared singleton that refills idle pools in the background. postRequest puts a request
 * into a 4096-slot queue only when that type's pool is below the configured table size. start
 * launches a fixed pool of consumer threads once. Each thread polls the queue and calls produce on
 * every request it takes.
 */
package kd.bos.db.pktemptable.service;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.utils.ExecutorServiceUtil;

/**
 * 统一的表生产者
 */
public class PKTempTableProducerService implements PKTempTableDaemonService {

    private static final PKTempTableProducerService INSTANCE = new PKTempTableProducerService();

    /**
     * Bounded: when it is full, offer returns false and the request is dropped silently.
     */
    private final ArrayBlockingQueue<PKTempTableProducerRequest> queue =
            new ArrayBlockingQueue<>(4096);

    private final AtomicBoolean started = new AtomicBoolean(false);

    static PKTempTableProducerService getInstance() {
        return INSTANCE;
    }

    private void start0() {
        ExecutorService executorService = ExecutorServiceUtil
                .newFixExecutorService(PKTempTableConfig.getProduceThreadCount(), getClass().getSimpleName());
        // One consumer task per configured producer thread.
        for (int i = 0; i < PKTempTableConfig.getProduceThreadCount(); i++) {
            executorService.submit(this::consumer);
        }
    }

    /**
     * 提交生产请求
     */
    public void postRequest(PKTempTableCoreService service, PKTempTableType type) {
        // For example, with a table size of 5 and 5 idle tables, no request is queued.
        if (service.queueSize(type) < PKTempTableConfig.getTableSize()) {
            queue.offer(PKTempTableProducerRequest.from(service, type));
        }
    }

    private void consumer() {
        // The 10-second poll returns null when idle, and the loop just tries again. An
        // InterruptedException from poll clears the interrupt flag, so the loop keeps running
        // unless an interrupt arrives between checks.
        while (!Thread.interrupted()) {
            try {
                PKTempTableProducerRequest request = queue.poll(10, TimeUnit.SECONDS);
                if (request == null) {
                    continue;
                }
                request.produce();
            } catch (InterruptedException e) {
                // 中断后继续消费
            }
        }
    }

    @Override
    public void start() {
        // Idempotent: only the first caller starts the threads.
        if (started.compareAndSet(false, true)) {
            start0();
        }
    }
}
