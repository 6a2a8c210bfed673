package kd.bos.mq.support;

/**
 * Runs after a message was acked.
 */
@FunctionalInterface
public interface AckedCallBack {
    void call();
}
