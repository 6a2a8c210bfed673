package kd.bos.mq.support;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mq.MessageConsumer;

/**
 * The queue operations a gray release needs on a region's MQ server (message and consumer counts,
 * deleting a queue, a consumer on another queue); the implementation is the extension named by the
 * region's MQ type.
 */
public interface MQGrayManager {
    static MQGrayManager get(String region) {
        return ExtensionFactory.getExtensionFacotry(MQGrayManager.class).getExtension(QueueManager.getMQType(region));
    }

    /**
     * Ends the server connections that the managers made.
     */
    static void releaseResource() {
        ExtensionFactory<MQGrayManager> factory = ExtensionFactory.getExtensionFacotry(MQGrayManager.class);
        for (String type : new String[] { "rabbitmq", "rocketmq" }) {
            if (factory.existsExtension(type)) {
                factory.getExtension(type).shutdown();
            }
        }
    }

    long messageCount(String region, String queueName);

    long consumerCount(String region, String queueName);

    void deleteQueue(String region, String queueName);

    Consumer registerConsumer(String region, String queueName, boolean autoAck, int concurrency,
            MessageConsumer messageConsumer, int maxQueueLength);

    void shutdown();
}
