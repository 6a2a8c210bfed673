/*
 * Base class for publishers, holding two per-application switches shared by all instances: one
 * stops sending for an application, the other marks its queues as renamed. Queue definitions are
 * looked up by real queue name, and queues without an appid ignore both switches. Subclasses
 * supply the begin, commit and rollback transaction hooks.
 */
package kd.bos.mq.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;

public abstract class PublisherSupport implements MessagePublisher {
    /**
     * Holds only FALSE values, added by $$disablePublishMessage; an application with no entry may
     * publish.
     */
    private static Map<String, Boolean> messageSendController = new ConcurrentHashMap<>(8);
    /**
     * Holds only TRUE values, added by $$changePublishMessage; an application with no entry keeps
     * its queue names.
     */
    private static Map<String, Boolean> messageChangeController = new ConcurrentHashMap<>(8);

    
    protected PublisherSupport(boolean isTransactional) {

    }

    @Override
    public void publish(byte[] bytes) {

    }

    @Override
    public void close() {
    }


    protected abstract void _beginTrans();

    protected abstract void _commitTrans();

    protected abstract void _rollbackTrans();

    /**
     * 判断队列的消息是否可以发送
     */
    protected static boolean isCanPublishMessage(String queueNameWithAppGroup) {
        QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName("", queueNameWithAppGroup);
        String appId = queueDef.getAppid();
        if (appId == null) {
            return true;
        }
        return messageSendController.getOrDefault(appId, Boolean.TRUE);
    }

    /**
     * 判断应用的队列是否已切换
     */
    protected static boolean isChangePublishMessage(String appId) {
        return messageChangeController.getOrDefault(appId, Boolean.FALSE);
    }

    /**
     * 原始队列名称
     * @return 原始队列名称
     */
    protected static String getStandardQueue(String queueNameWithAppGroup) {
        QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName("", queueNameWithAppGroup);
        if (queueDef.getAppid() == null) {
            return queueNameWithAppGroup;
        }
        // For a switched application the name is mapped through QueueManager.getQueueNameMap;
        // otherwise the given name is returned unchanged.
        if (isChangePublishMessage(queueDef.getAppid())) {
            return QueueManager.getQueueNameMap().get(queueNameWithAppGroup);
        }
        return queueNameWithAppGroup;
    }


    public static void $$disablePublishMessage(String appid) {
        // putIfAbsent makes repeated calls for the same appid no-ops, and nothing shown here
        // re-enables sending.
        messageSendController.putIfAbsent(appid, Boolean.FALSE);
    }


    public static void $$changePublishMessage(String appid) {
        messageChangeController.putIfAbsent(appid, Boolean.TRUE);
    }

}
