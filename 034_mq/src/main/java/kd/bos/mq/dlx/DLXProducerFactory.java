/*
 * Caches one dead-letter producer per resolved queue key and builds it on the first request,
 * picking a RabbitMQ or RocketMQ implementation from the mqType string. getOrCreate checks the
 * concurrent pool, then checks again under a class-wide lock, so callers racing on the same key
 * build only one producer. Creation first waits for MQ initialisation to finish and requires a
 * non-null region and a configured queue definition. Build failures are wrapped in KDException.
 */
package kd.bos.mq.dlx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.init.MQInit;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.rocket.ProducerFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;

public class DLXProducerFactory {

    private static final Map<String,DLXProducer> publisherPool = new ConcurrentHashMap<>();

    public static DLXProducer getOrCreate(String region,String queueName,String mqType){
        // The mqType is prefixed to the region, so RabbitMQ and RocketMQ producers for the same
        // region and queue are cached under different keys.
        String key = QueueManager.getRealQueueName(mqType + region, queueName);
        DLXProducer producer = publisherPool.get(key);
        if(producer == null){
            // This is double-checked locking. If creation throws, nothing is put in the pool, so
            // the next call tries to build the producer again.
            synchronized (DLXProducerFactory.class){
                producer = publisherPool.get(key);
                if(producer == null){
                    producer = createSimpleProducer(region,queueName,mqType);
                    publisherPool.put(key,producer);
                }
            }
        }
        return producer;
    }
    private static DLXProducer createSimpleProducer(String region,String queueName,String mqType){
        if (region == null) {
            throw new KDException(BosErrorCode.mqServerConfiguration,
                    new Object[] { "region cannot been null " });
        }
        // Blocks until MQInit has set its finished flag, so the queue definitions looked up next
        // are already registered.
        MQInit.waitForMQFinishInit();
        QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueName);
        if (def == null) {
            throw new KDException(BosErrorCode.mqServerConfiguration,
                    new Object[] { "queue not configured for " + region + "/" + queueName });
        }
        // Any mqType other than exactly "rabbitmq", including null, gets a RocketMQ producer.
        if ("rabbitmq".equals(mqType)) {
            return createRabbitProducer(region,queueName);
        }else{
            return createRocketProducer(region,queueName);
        }

    }
    private static DLXProducer createRabbitProducer(String region,String queueName){
        try {
            return new DLXRabbitDLXProducer(region, queueName);
        } catch (Exception | Error t) {
            ExceptionLogger.log("RabbitFactory.createSimplePublisher error", t);
            throw new KDException(t, BosErrorCode.rabbitmqException, new Object[] { "error when create publisher" });
        }
    }
    private static DLXProducer createRocketProducer(String region,String queueName){
        // The RocketMQ server is chosen through the region's DLX server key. Topic and group names
        // come from its vhost and the queue name with "-dlx" appended, and access uses the
        // server's credentials.
        String dlxServerKey = DLXConfig.getDLXServerKey(region);
        RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(dlxServerKey);
        try {
            DefaultMQProducer producer = new DefaultMQProducer(
                    ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(), queueName + "-dlx"),
                    ProducerFactory.getAclRPCHook(rocketInfo.getUsername(), rocketInfo.getPassword()));
            producer.setNamesrvAddr(rocketInfo.getHost());
            // The native producer is started here, before it is wrapped. A start failure therefore
            // surfaces during creation, and nothing is cached for it.
            producer.start();
            return new DLXRocketDLXProducer(producer, queueName, rocketInfo.getVhost());
        } catch (MQClientException e) {
            throw new KDException(e, BosErrorCode.rocketmqException, new Object[] { "ProducerFactory.getProducer can't get producer" + e.getMessage()});
        }catch (Exception t) {
            ExceptionLogger.log("RocketFactory.createSimplePublisher error", t);
            throw new KDException(t, BosErrorCode.rocketmqException, new Object[] { "error when create publisher,region:" + region + ",queueName:" + queueName });
        }
    }
}
