package kd.bos.mq.support.dynamic;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mq.support.QueueManager;

/**
 * Deletes a region's queues while the node runs (QueueManager.add adds them); get(region) gives the manager of the
 * region's MQ type (the extension of that name).
 */
public abstract class AbstractDynamicQueueManager {
    protected String region;

    public static AbstractDynamicQueueManager get(String region) {
        AbstractDynamicQueueManager manager = ExtensionFactory.getExtensionFacotry(AbstractDynamicQueueManager.class)
                .getExtension(QueueManager.getMQType(region), false);
        manager.region = region;
        return manager;
    }

    public abstract boolean deleteQueue(String queueName);

    public abstract boolean deleteQueueByRealName(String realQueueName);
}
