package kd.bos.metric;

/**
 * Times events: their rate and the spread of their durations.
 */
public interface Timer extends Metric, Counting, Sampling {
    Context time();

    /**
     * One timing, started by time().
     */
    interface Context extends AutoCloseable {
        /**
         * Records the time since start and returns it in microseconds.
         */
        long stop();

        @Override
        default void close() {
            stop();
        }
    }
}
