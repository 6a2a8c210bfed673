/*
 * Builds and registers the DTS message-queue definitions, either once per partition key or once
 * for the unpartitioned setup, and starts and stops their consumers. The two init methods share
 * hasInitMap, so each key registers its queues with QueueManager at most once per JVM, and the
 * queue names go into dtsQueueNames. Each queue definition pairs a fixed queue-name prefix plus
 * the partition key with one consumer class and a concurrency. Account enable and disable calls
 * add names to dtsQueueNames or remove them, and getDtsQueueNames exposes that set read-only.
 */
package kd.bos.dts.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dts.DtsUtils;
import kd.bos.dts.SyncDataConsumer;
import kd.bos.dts.init.DtsConfigureConsumer;
import kd.bos.dts.init.async.AsyncInitializeImportConsumer;
import kd.bos.dts.retry.RetryConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;

/**
 * 队列服务
 */
public class DtsMQueueDefManager {

    /**
     * Keyed by partition key, with "" for the unpartitioned case. A present key means that key's
     * queues are already registered.
     */
    private static Map<String, String> hasInitMap = new ConcurrentHashMap<>();

    /**
     * Every registered queue name, including names added for enabled accounts.
     */
    private static Set<String> dtsQueueNames = new HashSet<>();

    /**
     * 当前节点存在的队列
     */
    public static void initCurrentDtsQueueDefs() {
        if (DtsUtils.isDtsQueueSplit()) {
            String splitKey = DtsUtils.getDtsQueueSplitKey();
            // computeIfAbsent runs the registration only for a key not yet present, so repeated
            // calls do not add the queues to QueueManager twice.
            hasInitMap.computeIfAbsent(splitKey, k -> {
                List<QueueDef> queueDefs = getQueueDefs(splitKey);
                for (QueueDef qdef : queueDefs) {
                    QueueManager.add("dts", qdef);
                    dtsQueueNames.add(qdef.getName());
                }
                return k;
            });
        }
    }

    /**
     * 初使化无分区的队列
     */
    public static void initStaitcDtsQueueDefs() {
        if (!DtsUtils.isDtsQueueSplit()) {
            // With an empty key, the queue names are the bare prefixes, such as
            // "kd.bos.service.dts.sync_data_queue".
            String splitKey = "";// 无分区
            hasInitMap.computeIfAbsent(splitKey, k -> {
                List<QueueDef> queueDefs = getQueueDefs(splitKey);
                for (QueueDef qdef : queueDefs) {
                    QueueManager.add("dts", qdef);
                    dtsQueueNames.add(qdef.getName());
                }
                return k;
            });
        }
    }

    /**
     * The view is read-only but live, so later init, add and remove calls show through it.
     */
    public static Set<String> getDtsQueueNames() {
        return Collections.unmodifiableSet(dtsQueueNames);
    }

    /**
     * 当前分区的队列名称
     */
    public static Set<String> getCurrentDtsQueueNames() {
        // Recomputes the names from the current split key without registering anything; the result
        // is empty when queues are not split.
        Set<String> queueNames = new HashSet<>();
        if (DtsUtils.isDtsQueueSplit()) {
            String splitKey = DtsUtils.getDtsQueueSplitKey();
            List<QueueDef> queueDefs = getQueueDefs(splitKey);
            for (QueueDef qdef : queueDefs) {
                queueNames.add(qdef.getName());
            }
        }
        // 单分区队列,不需要加入
        return Collections.unmodifiableSet(queueNames);
    }

    /**
     * The partition name is appended to each prefix; for example, key "A" gives
     * "kd.bos.service.dts.init_config_queueA". There are four queues, plus a fifth with
     * concurrency 8 when asynchronous initial import is on.
     */
    private static List<QueueDef> getQueueDefs(String splitName) {
        List<QueueDef> queueDefs = new ArrayList<>();
        queueDefs.add(getQueueDef("kd.bos.service.dts.sync_data_queue" + splitName, SyncDataConsumer.class.getName(), 1));
        queueDefs.add(getQueueDef("kd.bos.service.dts.sync_data_waitinitqueue" + splitName,
                SyncDataConsumer.class.getName(), 1));
        queueDefs.add(getQueueDef("kd.bos.service.dts.init_config_queue" + splitName,
                DtsConfigureConsumer.class.getName(), 2));
        queueDefs.add(getQueueDef("kd.bos.service.dts.sync_data_retry_queue" + splitName,
                RetryConsumer.class.getName(), 1));
        if (DtsUtils.isAsyncInitImportData()) {
            queueDefs.add(getQueueDef("kd.bos.service.dts.async_initialize_import_queue" + splitName,
                    AsyncInitializeImportConsumer.class.getName(), 8));
        }
        return queueDefs;
    }

    /**
     * Each queue is lazily initialised and durable, belongs to the DTS running app id, and has a
     * single consumer with manual acknowledgement at the given concurrency.
     */
    private static QueueDef getQueueDef(String queueName, String className, int concurrency) {
        QueueDef queue = new QueueDef();
        queue.setAppid(DtsService.DTS_RUNNING_APPID);
        queue.setLazyInit(true);
        queue.setName(queueName);
        List<ConsumerDef> consumerDefs = new ArrayList<>();
        ConsumerDef consumerDef = new ConsumerDef();
        consumerDef.setAutoAck(false);
        consumerDef.setConcurrency(concurrency);
        consumerDef.setClassName(className);
        consumerDefs.add(consumerDef);
        queue.setConsumers(consumerDefs);
        queue.setDuration(true);
        return queue;
    }

    public static void start(Consumer consumer) {
        if (consumer instanceof RabbitConsumer) {
            RabbitConsumer rabbitConsumer = (RabbitConsumer) consumer;
            // Replaces the consumer's channel when it is missing, closed, or on a closed
            // connection, so a restart after a broken connection gets a fresh "dts" channel.
            if (rabbitConsumer.getChannel() == null || !rabbitConsumer.getChannel().isOpen()
                    || !rabbitConsumer.getChannel().getConnection().isOpen()) {
                rabbitConsumer.setChannel(ChannelFactory.getChannel("dts"));
            }
        }
        consumer.start();
    }

    public static void stop(Consumer consumer) {
        consumer.$$stop();
    }

    public static void addQueueNamesForAccountEnable(Set<String> queueNames) {
        dtsQueueNames.addAll(queueNames);
    }

    public static void removeQueueNamesForAccountDisenable(Set<String> queueNames) {
        dtsQueueNames.removeAll(queueNames);
    }
}
