package kd.bos.mq.dlx;

import kd.bos.mq.support.Message;

/**
 * Sends messages to a queue on the dead-letter server.
 */
public interface DLXProducer {
    void send(Message message);
}
