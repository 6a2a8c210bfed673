package kd.bos.fake.mq;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.fake.mq.rabbitmqfake.Channel;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.threads.ThreadPools;

/**
 * Consumes a queue of the in-process fake RabbitMQ from the moment it is made, on as many threads
 * as its concurrency: each message goes to the MessageConsumer; a denied one is queued again, an
 * acked or discarded one (or one whose consumer threw) is done.
 */
public class RabbitConsumerFake {
    private static final AtomicLong ids = new AtomicLong();

    public RabbitConsumerFake(String region, String queueName, boolean autoAck, int concurrency, MessageConsumer mc,
            int maxQueueLength) {
        BlockingQueue<Object> queue = Channel.queue(queueName);
        for (int i = 0; i < Math.max(1, concurrency); i++) {
            ThreadPools.executeOnce("RabbitConsumerFake-" + queueName, () -> {
                while (true) {
                    Object message;
                    try {
                        message = queue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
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
                        mc.onMessage(message, String.valueOf(ids.incrementAndGet()), false, acker);
                    } catch (Exception e) {
                        ExceptionLogger.log("MQError:onMessage uncatched exception, auto discard, queue=" + queueName, e);
                    }
                    if (denied[0]) {
                        queue.add(message);
                    }
                }
            });
        }
    }
}
