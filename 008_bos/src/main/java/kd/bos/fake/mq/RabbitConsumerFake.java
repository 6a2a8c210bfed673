/*
 * Each worker thread polls the shared named queue and hands every message to the MessageConsumer
 * with a fresh id and an acker that only records a deny. A denied message is put back at the tail
 * of the queue. The started flag is the only state the threads share with $$stop. Ack and discard
 * need no action, because poll has already removed the message.
 */
package kd.bos.fake.mq;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.fake.mq.rabbitmqfake.Channel;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.support.Consumer;
import kd.bos.threads.ThreadPools;

/**
 * Consumes a queue of the in-process fake RabbitMQ from the moment it is made, on as many threads
 * as its concurrency: each message goes to the MessageConsumer; a denied one is queued again, an
 * acked or discarded one (or one whose consumer threw) is done. It is one of QueueManager's consumers
 * like a server's, until stopped.
 */
public class RabbitConsumerFake implements Consumer {
    /**
     * Shared by every instance, so message ids are unique across all fake consumers in the
     * process, not per queue.
     */
    private static final AtomicLong ids = new AtomicLong();
    private final String region;
    private final String queueName;
    private final boolean autoAck;
    /**
     * Not final: setConcurrency changes only the reported value, because the thread count is fixed
     * when the constructor runs.
     */
    private int concurrency;
    private final MessageConsumer mc;
    private final Date startAt = new Date();
    private volatile boolean started = true;

    public RabbitConsumerFake(String region, String queueName, boolean autoAck, int concurrency, MessageConsumer mc,
            int maxQueueLength) {
        this.region = region;
        this.queueName = queueName;
        this.autoAck = autoAck;
        this.concurrency = concurrency;
        this.mc = mc;
        // Consumers built with the same queue name get the same queue and compete for its
        // messages.
        BlockingQueue<Object> queue = Channel.queue(queueName);
        // A concurrency of 0 or less still starts one thread.
        for (int i = 0; i < Math.max(1, concurrency); i++) {
            ThreadPools.executeOnce("RabbitConsumerFake-" + queueName, () -> {
                while (started) {
                    Object message;
                    try {
                        // The one-second timeout lets an idle thread see started turn false within
                        // about a second.
                        message = queue.poll(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (message == null) {
                        continue;
                    }
                    // An array, so the anonymous acker can set it from inside the lambda.
                    boolean[] denied = { false };
                    MessageAcker acker = new MessageAcker() {
                        @Override
                        public void ack(String messageId) {
                        }

                        @Override
                        public void deny(String messageId) {
                            denied[0] = true;
                        }

                        @Override
                        public void discard(String messageId) {
                        }
                    };
                    try {
                        // Redelivered is always false, and a requeued message gets a new id on its
                        // next delivery.
                        mc.onMessage(message, String.valueOf(ids.incrementAndGet()), false, acker);
                    } catch (Exception e) {
                        ExceptionLogger.log("MQError:onMessage uncatched exception, auto discard, queue=" + queueName, e);
                    }
                    // Checked after the catch, so a consumer that denies and then throws still has
                    // its message requeued.
                    if (denied[0]) {
                        queue.add(message);
                    }
                }
            });
        }
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public String getQueueName() {
        return queueName;
    }

    @Override
    public boolean isAutoAck() {
        return autoAck;
    }

    @Override
    public int getConcurrency() {
        return concurrency;
    }

    @Override
    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    @Override
    public MessageConsumer getMessageConsumer() {
        return mc;
    }

    @Override
    public Date getStartAt() {
        return startAt;
    }

    /** Consuming starts when the consumer is made. */
    @Override
    public void start() {
    }

    @Override
    public void $$stop() {
        // Threads finish the message in hand and exit at their next loop check; start does
        // nothing, so a stopped consumer stays stopped.
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
