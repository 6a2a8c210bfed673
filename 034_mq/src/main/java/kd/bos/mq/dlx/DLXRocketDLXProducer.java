/*
 * Encodes the message with MessageSerde and sends the bytes, with tag "*", to the topic that
 * ProducerFactory derives from the vhost and queue name. It uses the producer given to the
 * constructor.
 */
package kd.bos.mq.dlx;

import org.apache.rocketmq.client.producer.DefaultMQProducer;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.rocket.ProducerFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;

/**
 * Sends to the queue's topic on the RocketMQ dead-letter server.
 */
public class DLXRocketDLXProducer implements DLXProducer {
    private final DefaultMQProducer producer;
    private final String queueName;
    private final String vhost;

    protected DLXRocketDLXProducer(DefaultMQProducer producer, String queueName, String vhost) {
        this.producer = producer;
        this.queueName = queueName;
        this.vhost = vhost;
    }

    @Override
    public void send(Message message) {
        byte[] bytes = MessageSerde.get().encode(message);
        String topic = ProducerFactory.getTopicAndGroupName(vhost, queueName);
        try {
            producer.send(new org.apache.rocketmq.common.message.Message(topic, "*", bytes));
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.rocketmqException, "send message error");
        }
    }
}
