package kd.bos.mq.support;

import java.util.Date;

import kd.bos.mq.MessageConsumer;

/**
 * A queue's consumer on an MQ server: hands the queue's messages to its MessageConsumer while
 * started.
 */
public interface Consumer {
    String getRegion();

    String getQueueName();

    boolean isAutoAck();

    int getConcurrency();

    void setConcurrency(int concurrency);

    /**
     * The queue's length limit; 0 for none (the default limit).
     */
    default int getMaxQueueLength() {
        return 0;
    }

    MessageConsumer getMessageConsumer();

    Date getStartAt();

    void start();

    void $$stop();

    boolean isStarted();
}
