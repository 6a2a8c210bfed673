package kd.bos.db.pktemptable.utils;

/**
 * Measures the milliseconds since a timer was made.
 */
public final class TimerUtil {

    private TimerUtil() {
    }

    public static Timer newTimer() {
        return new Timer(System.currentTimeMillis());
    }

    /**
     * A started timer.
     */
    public static final class Timer {
        private final long start;

        private Timer(long start) {
            this.start = start;
        }

        public long cost() {
            return System.currentTimeMillis() - start;
        }
    }
}
