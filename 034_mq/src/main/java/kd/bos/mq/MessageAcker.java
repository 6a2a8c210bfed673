package kd.bos.mq;

/**
 * Settles a delivered message: ack (done), deny (deliver again later) or discard (drop it).
 */
public interface MessageAcker {
    void ack(String messageId);

    void deny(String messageId);

    void discard(String messageId);
}
