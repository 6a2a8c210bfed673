/*
 * Reacts to an application group moving between gray and production nodes by draining and swapping
 * MQ consumers in one-shot background tasks. When a node leaves production, publishing for the app
 * is disabled, and consumers of queues deployed to the app are stopped once their queues are
 * empty. When gray becomes production, the task waits until the standard queue behind each gray
 * queue has no consumers. It then registers a standard-queue consumer with each gray consumer's
 * settings, switches publishing, and drains, deletes and stops the gray queues. Both waits poll
 * once per second, bounded by the system property mq.upgrade.wait.oldqueuetofinish (default 300),
 * and MQGrayManager resources are released at the end.
 */
package kd.bos.mq.init;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import kd.bos.instance.MainGroupChangeListener;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.MQGrayManager;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.mq.support.QueueManager;
import kd.bos.threads.ThreadPools;

public class MQAppGroupListener implements MainGroupChangeListener {

    @Override
    public void productionToEliminateNode(String appId, String appGroup) {
        ThreadPools.executeOnce("productionToEliminateNode", () -> {
            PublisherSupport.$$disablePublishMessage(appId);
            Map<String, Object> consumers = QueueManager.getConsumers();
            List<Object> noFinished = new ArrayList<>(consumers.values());
            // Only consumers whose queues emptied within the wait are returned and stopped. A
            // consumer whose queue still holds messages when the wait ends keeps running.
            List<Consumer> needStopConsumers = waitForConsumeFinish(noFinished, appId);
            for (Consumer needStopConsumer : needStopConsumers) {
                needStopConsumer.$$stop();
            }
            MQGrayManager.releaseResource();
        });
    }

    @Override
    public void grayToProductionNode(String appId, String appGroup) {
        ThreadPools.executeOnce("grayToProductionNode", () -> {
            // Keyed by gray queue name; putIfAbsent keeps the first consumer seen for each queue,
            // even across polling passes.
            Map<String,Consumer> consumersWithAppGroup = new ConcurrentHashMap<>(32);
            Map<String, String> queueNameMap = QueueManager.getQueueNameMap();
            Map<String, Object> consumers = QueueManager.getConsumers();
            List<Object> allConsumer = new ArrayList<>(consumers.values());
            Map<String, String> queueAppMap = QueueManager.getQueueAppMap();
            // With the default limit of 300, the do-while runs at most 302 passes, because the
            // condition tests the old value of times before incrementing it.
            int times = 0;
            //等待相关标准队列上的消费者全部退出，每秒检查一次，最多300次，300可以通过mq.upgrade.wait.oldqueuetofinish修改
            do{
                boolean canExit = true;
                int size = allConsumer.size();
                // The list is walked backwards so that removing index i does not shift the entries
                // still to be visited.
                for (int i = size - 1; i >= 0 ; i--) {
                    Consumer consumer = (Consumer) allConsumer.get(i);
                    String region = consumer.getRegion();
                    String queueName = consumer.getQueueName(); //这里的队列名,已经是灰度后的队列名了
                    String queueAppIds = queueAppMap.get(queueName);
                    // Consumers whose queue is not deployed to this app, or that are not started,
                    // are dropped from every later pass. Matching consumers stay in the list and
                    // are rechecked each second.
                    if(!isDeployCurrentApp(queueAppIds,appId) || !consumer.isStarted()){
                        allConsumer.remove(i);
                        continue;
                    }
                    consumersWithAppGroup.putIfAbsent(queueName,consumer);
                    String standardQueueName = queueNameMap.get(queueName);
                    try {
                        MQGrayManager mqGrayManager = MQGrayManager.get(region);
                        // A failed count query is only logged and does not clear canExit, so an
                        // unreachable standard queue does not hold up the wait.
                        long consumerCount = mqGrayManager.consumerCount(region, standardQueueName);
                        if (consumerCount > 0) {
                            //如果标准队列上还有消费者，那么不能退出
                            canExit = false;
                        }
                    } catch (Exception e) {
                        ExceptionLogger.warn("query queue consumers error when gray to production,queue name: " + standardQueueName, e);
                    }
                }
                if(canExit){
                    break;
                }
                // parkNanos can return early on interrupt without clearing the flag, so the flag
                // is checked right after to end the wait.
                LockSupport.parkNanos(1000000000L);
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
            }while (times ++  <= Integer.getInteger("mq.upgrade.wait.oldqueuetofinish", 300).intValue());

            //在标准队列上注册消费者，接替灰度队列的消费者

            for (Map.Entry<String, Consumer> next : consumersWithAppGroup.entrySet()) {
                String queueNameWithAppGroup = next.getKey();
                Consumer consumer = next.getValue();
                String region = consumer.getRegion();
                try {
                    String standardQueueName = queueNameMap.get(queueNameWithAppGroup);
                    // The standard queue is given the gray queue's definition before a consumer is
                    // registered on it.
                    QueueManager.putQueueDefForGray(standardQueueName, QueueManager.getQueueDefWithRealQueueName(region, queueNameWithAppGroup));
                    MQGrayManager mqGrayManager = MQGrayManager.get(region);
                    // The new consumer copies auto-ack, concurrency, message handler and maximum
                    // queue length from the gray consumer. A failure is logged and the remaining
                    // queues are still processed.
                    Consumer registerConsumer = mqGrayManager.registerConsumer(region, standardQueueName, consumer.isAutoAck(), consumer.getConcurrency(), consumer.getMessageConsumer(), consumer.getMaxQueueLength());
                    QueueManager.putConsumerForGray(standardQueueName, registerConsumer);
                } catch (Exception e) {
                    ExceptionLogger.warn("start standard queue error when gray to production", e);
                }
            }
            // Runs after every registration attempt, whether or not the registrations succeeded.
            PublisherSupport.$$changePublishMessage(appId);
            // Only gray consumers whose queues emptied within the wait have their queue deleted
            // and are stopped.
            List<Consumer> needDelete = waitForConsumeFinish(new ArrayList<>(consumersWithAppGroup.values()), appId);
            for (Consumer consumer : needDelete) {
                String region = consumer.getRegion();
                String queueName = consumer.getQueueName();
                try {
                    MQGrayManager mqGrayManager = MQGrayManager.get(region);
                    // The queue is deleted before the consumer is stopped. If the delete throws,
                    // that consumer is left running.
                    mqGrayManager.deleteQueue(region, consumer.getQueueName());
                    consumer.$$stop();
                } catch (Exception e) {
                    ExceptionLogger.warn("queue delete exception when gray to product, queue name: " + queueName, e);
                }
            }
            MQGrayManager.releaseResource();
        });
    }

    /**
     * 等待消费者消费完成，
     * @param consumers 待处理的消费者
     * @param appId 当前等待的应用id,用于过滤掉发布的列表queueAppMap中不属于此应用的队列
     * @return 可以停止的消费者列表
     */
    private List<Consumer> waitForConsumeFinish(List<Object> consumers, String appId) {
        Map<String, String> queueAppMap = QueueManager.getQueueAppMap();
        List<Consumer> needStopConsumers = new ArrayList<>(16);
        int times = 0;
        do{
            //把队列消息数量为0的消费者先挑出来
            int size = consumers.size();
            // Removes entries from the list the caller passed in. Both callers pass a freshly
            // built list, so QueueManager's own map is not changed.
            for (int i = size - 1; i >= 0 ; i--) {
                Consumer consumer = (Consumer) consumers.get(i);
                String region = consumer.getRegion();
                String queueName = consumer.getQueueName();
                String queueAppIds = queueAppMap.get(queueName);
                try {
                    if(!isDeployCurrentApp(queueAppIds,appId) || !consumer.isStarted()){
                        consumers.remove(i);
                        continue;
                    }
                    MQGrayManager mqGrayManager = MQGrayManager.get(region);
                    long messageCount = mqGrayManager.messageCount(region, queueName);
                    //如果这个队列里没有消息了，那么可以停下该消费者
                    if (messageCount == 0) {
                        consumers.remove(i);
                        needStopConsumers.add(consumer);
                    }
                } catch (Exception e) {
                    ExceptionLogger.warn("error when channel.basicCancel, queue: " + queueName, e);
                }
            }
            // Returns as soon as every remaining consumer has been either dropped or moved to the
            // result.
            if(consumers.size() == 0){
                break;
            }
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                // An interrupt restores the flag and ends the wait early. The consumers that
                // emptied so far are still returned.
                Thread.currentThread().interrupt();
                break;
            }
        }while (times ++  <= Integer.getInteger("mq.upgrade.wait.oldqueuetofinish", 300).intValue());
        return needStopConsumers;
    }

    /**
     * 如果当前的队列在发布时，deploy这个应用，那么方法返回true,反之false
     *
     * @param queueAppIds 以逗号分隔appId
     * @param grayAppId 当前的应用id
     * @return 队列是否发布到当前应用
     */
    private boolean isDeployCurrentApp(String queueAppIds, String grayAppId) {
        if(queueAppIds == null){
            //没有记录队列发布到的应用信息时，视为未发布到当前应用
            return false;
        }
        // Entries are compared exactly, without trimming. For the value "a, b" and app id "b", the
        // entry " b" does not match, so the result is false.
        String[] appIds = queueAppIds.split(",");
        for (String appId : appIds) {
            if (grayAppId.equals(appId)) {
                return true;
            }
        }
        return false;
    }
}
