/*
 * Passes the raw body of each delivery on the given channel to the MessageReceive instance; the
 * consumer tag, envelope and properties are not used.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import kd.bos.mq.broadcast.MessageReceive;

/**
 * Hands each broadcast delivery to MessageReceive.
 */
public class RabbitBroadcastConsumer extends DefaultConsumer {
    public RabbitBroadcastConsumer(Channel channel) {
        super(channel);
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        MessageReceive.instance().onMessage(body);
    }
}
