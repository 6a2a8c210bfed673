package kd.bos.dts.retry;

/**
 * Where a retry comes from: the retry queue, or the master's background check.
 */
public enum RetrySourceType {
    ASYNCSENDED, BACKGROUNDTASK
}
