/*
 * Supplies message publishers backed by the in-memory fake Channel instead of a broker. Each
 * method resolves the real queue name through QueueManager, declares that queue on Channel with an
 * empty exchange, and returns a RabbitPublisherFake bound to it.
 */
package kd.bos.fake.mq;

import kd.bos.fake.mq.rabbitmqfake.Channel;
import kd.bos.fake.mq.rabbitmqfake.RabbitPublisherFake;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;

/**
 * 提供Fake的RabbitMQ
 */
public class RabbitFactoryFake extends MQFactory{
    @Override
    public MessagePublisher createSimplePublisher(String zone, String queueName) {
        String queueRealName = QueueManager.getRealQueueName(zone, queueName);
        Channel.queueDeclare("", queueRealName);
        return new RabbitPublisherFake(zone, queueRealName);
    }

    /**
     * Only the queue definition's name is used, combined with region and appid.
     */
    public MessagePublisher $createPublisherWithAppid(String region, QueueDef queueDef, String appid) {
        String queueRealName = QueueManager.getRealQueueNameWithAppid(region, queueDef.getName(), appid);
        Channel.queueDeclare("", queueRealName);
        return new RabbitPublisherFake(region, queueRealName);
    }
}
