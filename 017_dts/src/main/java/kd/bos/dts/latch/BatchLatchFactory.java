package kd.bos.dts.latch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The node's count of asynchronous import batches of each config key still running: the import
 * adds its batches, each batch's consumer counts down, and a config change awaits zero.
 */
public class BatchLatchFactory {
    private static final Map<String, BatchLatch> latches = new ConcurrentHashMap<>();

    public static BatchLatch get(String key) {
        return latches.computeIfAbsent(key, k -> new BatchLatch());
    }

    /**
     * Batches still running of one config key.
     */
    public static class BatchLatch {
        private int count;

        public synchronized void add(int batches) {
            count += batches;
        }

        public synchronized void countDown() {
            if (count > 0) {
                count--;
            }
            if (count == 0) {
                notifyAll();
            }
        }

        public synchronized void clearAll() {
            count = 0;
            notifyAll();
        }

        public synchronized void await() throws InterruptedException {
            while (count > 0) {
                wait();
            }
        }
    }
}
