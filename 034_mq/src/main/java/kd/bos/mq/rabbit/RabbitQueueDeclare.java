/*
 * Declares queues and builds consumers on a region's RabbitMQ server. queueDeclare closes its
 * channel after one call, while getConsumer gives a fresh channel to the RabbitConsumer and does
 * not start it.
 */
package kd.bos.mq.rabbit;

import java.io.IOException;
import java.util.Map;

import com.rabbitmq.client.Channel;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueDeclare;
import kd.bos.mq.support.QueueManager;

/**
 * Declares RabbitMQ queues (not exclusive, not auto-deleted) and makes their RabbitConsumers, each
 * on its own channel.
 */
public class RabbitQueueDeclare implements QueueDeclare {
    @Override
    public void queueDeclare(String region, String queueRealName, boolean isDuration, Map<String, Object> args) {
        try (Channel channel = ChannelFactory.getChannel(region)) {
            // The args map goes to the broker as the queue's arguments. Declaring an existing
            // queue with other settings makes the broker refuse, and that surfaces here as an
            // IOException.
            channel.queueDeclare(queueRealName, isDuration, false, false, args);
        } catch (IOException | java.util.concurrent.TimeoutException e) {
            throw new KDException(e, BosErrorCode.rabbitmqException, "can't declare queue " + queueRealName);
        }
    }

    @Override
    public RabbitConsumer getConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef,
            MessageConsumer mc) {
        return new RabbitConsumer(region, queueName, consumerDef.isAutoAck(), QueueManager.getConcurrency(consumerDef), mc,
                queueDef.getMaxQueueLength(), ChannelFactory.getChannel(region));
    }
}
