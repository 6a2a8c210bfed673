/*
 * Serves gray release queries and changes on a region's RabbitMQ server through ChannelFactory.
 * The count and delete calls open a channel, use it once and close it through try-with-resources.
 * registerConsumer instead hands its channel to the RabbitConsumer it starts.
 */
package kd.bos.mq.rabbit;

import java.io.IOException;

import com.rabbitmq.client.Channel;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.stat.ConsumerStats;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.MQGrayManager;

/**
 * Gray release queue operations on RabbitMQ, each on a channel of its own.
 */
public class RabbitMQGrayManager implements MQGrayManager {
    @Override
    public long messageCount(String region, String queueName) {
        try (Channel channel = ChannelFactory.getChannel(region)) {
            // Adds the messages waiting on the broker to the active count that ConsumerStats keeps
            // for the queue. For example, 5 waiting plus 2 active gives 7.
            return channel.messageCount(queueName) + ConsumerStats.getActiveCount(queueName);
        } catch (IOException | java.util.concurrent.TimeoutException e) {
            throw new KDException(e, BosErrorCode.rabbitmqException, "query message count error, queue " + queueName);
        }
    }

    @Override
    public long consumerCount(String region, String queueName) {
        try (Channel channel = ChannelFactory.getChannel(region)) {
            return channel.consumerCount(queueName);
        } catch (IOException | java.util.concurrent.TimeoutException e) {
            throw new KDException(e, BosErrorCode.rabbitmqException, "query consumer count error, queue " + queueName);
        }
    }

    @Override
    public void deleteQueue(String region, String queueName) {
        try (Channel channel = ChannelFactory.getChannel(region)) {
            // Deletes the queue whether or not it still has messages or consumers.
            channel.queueDelete(queueName);
        } catch (IOException | java.util.concurrent.TimeoutException e) {
            throw new KDException(e, BosErrorCode.rabbitmqException, "delete queue error, queue " + queueName);
        }
    }

    @Override
    public Consumer registerConsumer(String region, String queueName, boolean autoAck, int concurrency,
            MessageConsumer messageConsumer, int maxQueueLength) {
        RabbitConsumer consumer = new RabbitConsumer(region, queueName, autoAck, concurrency, messageConsumer,
                maxQueueLength, ChannelFactory.getChannel(region));
        consumer.start();
        return consumer;
    }

    /**
     * Its channels are closed after each operation.
     */
    @Override
    public void shutdown() {
    }
}
