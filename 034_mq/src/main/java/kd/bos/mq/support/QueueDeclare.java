package kd.bos.mq.support;

import java.util.Map;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;

/**
 * Declares queues and makes their consumers on one kind of MQ server; the kind's implementation is
 * the extension of that name (rabbitmq, rocketmq) in META-INF/kd-extensions.
 */
public interface QueueDeclare {
    static QueueDeclare get(String mqType) {
        QueueDeclare declare = ExtensionFactory.getExtensionFacotry(QueueDeclare.class).getExtension(mqType);
        if (declare == null) {
            throw new IllegalArgumentException("no QueueDeclare for mq type " + mqType);
        }
        return declare;
    }

    void queueDeclare(String region, String queueRealName, boolean isDuration, Map<String, Object> args);

    Consumer getConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef, MessageConsumer mc);
}
