package kd.bos.dts.rateofprogress;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The node's count of rows imported so far for each config key (the initial import's progress).
 */
public class RateofprogressFactory {
    private static final Map<String, Rateofprogress> progresses = new ConcurrentHashMap<>();

    public static Rateofprogress get(String key) {
        return progresses.computeIfAbsent(key, k -> new Rateofprogress());
    }

    /**
     * Rows imported of one config key.
     */
    public static class Rateofprogress {
        private final AtomicLong imported = new AtomicLong();

        public void add(long rows) {
            imported.addAndGet(rows);
        }

        public void clear() {
            imported.set(0);
        }
    }
}
