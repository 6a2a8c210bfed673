/*
 * Adapts queue declaration to RocketMQ. Declaring a queue does nothing. getConsumer builds a
 * RocketConsumer from the queue and consumer definitions, with concurrency taken from
 * QueueManager.
 */
package kd.bos.mq.rocket;

import java.util.Map;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueDeclare;
import kd.bos.mq.support.QueueManager;

public class RocketQueueDeclare implements QueueDeclare {

    @Override
    public void queueDeclare(String region, String queueRealName, boolean isDuration, Map<String, Object> args) {
        // RocketMQ没有这个概念,无需实现
    }

    @Override
    public RocketConsumer getConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef, MessageConsumer mc) {
        int concurrency = QueueManager.getConcurrency(consumerDef);
        return new RocketConsumer(region, queueName, consumerDef.isAutoAck(), concurrency, mc, queueDef.getMaxQueueLength());
    }
}
