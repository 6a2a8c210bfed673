package kd.bos.mq.support;

import java.util.Date;

import kd.bos.mq.MessageConsumer;

/**
 * Stands for a lazily started queue's consumer while consumers are not yet made: it only records
 * whether it was started, so the real consumer starts when it is made.
 */
public class NoneInitDelayConsumer implements Consumer {
    private final String queueName;
    private volatile boolean started;
    private Date startAt;

    public NoneInitDelayConsumer(String queueName) {
        this.queueName = queueName;
    }

    @Override
    public String getRegion() {
        return null;
    }

    @Override
    public String getQueueName() {
        return queueName;
    }

    @Override
    public boolean isAutoAck() {
        return false;
    }

    @Override
    public int getConcurrency() {
        return 0;
    }

    @Override
    public void setConcurrency(int concurrency) {
    }

    @Override
    public MessageConsumer getMessageConsumer() {
        return null;
    }

    @Override
    public Date getStartAt() {
        return startAt;
    }

    @Override
    public void start() {
        started = true;
        startAt = new Date();
    }

    @Override
    public void $$stop() {
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
