/*
 * Boots MQ consumption from the usage config. It registers each region's queue definitions with
 * QueueManager, marking which ones this instance should consume, then starts the broadcast
 * service, elections for sequential queues, and the app-group listener. The finished flag is set
 * at the end of init, and waitForMQFinishInit blocks callers until then. A failure in one region
 * or queue is logged and skipped, so the others still initialize. Sequential queues are grouped by
 * appid during registration, and each group is consumed only on the node that wins that appid's
 * election.
 */
package kd.bos.mq.init;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.config.RegionDef;
import kd.bos.mq.config.UsageConfig;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.util.AppUtils;
import kd.bos.util.StringUtils;

public class MQInit {
    private static final Log logger = LogFactory.getLog(MQInit.class);
    /**
     * Set when init finishes; waitForMQFinishInit polls it.
     */
    private static final AtomicBoolean inited = new AtomicBoolean(false);

    /**
     * Overrides from "region.queue" to appid, read from a system property before any region is
     * processed. It is a plain HashMap, written only during init.
     */
    private static final Map<String,String> deployConfig = new HashMap<>(8);

    public static void init(){
        UsageConfig config = UsageConfig.get();
        // Nothing to consume without regions; init is marked finished so callers of
        // waitForMQFinishInit do not keep waiting.
        if (config == null || config.getRegions() == null) {
            inited.set(true);
            return;
        }
        // Must run before the region loop, because initRegion reads deployConfig.
        initConfigQueueDeploy();
        for (RegionDef region : config.getRegions()) {
            try{
                initRegion(region);
            }catch (Exception t){
                logger.error("init mq for region "+region+" error",t);
            }
        }
        // Reached even when some regions failed, since each region's errors are caught above.
        BroadcastService.start();
        initSequentialQueueElect();
        AppGroup.registGroupListener(new MQAppGroupListener());
        inited.set(true);
    }
    public static void waitForMQFinishInit(){
        while (!inited.get()){
            // Polls every 100 ms with no timeout.
            LockSupport.parkNanos(100000000L);
        }
    }
    private static void initRegion(RegionDef region){
        String name = region.getName();
        if (region.getQueues() == null) {
            return;
        }
        String regionAppid = region.getAppid();
        for (QueueDef queue : region.getQueues()) {
            try {
                String queueAppid = queue.getAppid();
                // A queue without its own appid inherits the region's appid. A deployConfig entry
                // for "region.queue" then overrides both. For example, an entry r1.q1=app2 makes
                // queue q1 in region r1 belong to app2.
                if (queueAppid == null && regionAppid != null) {
                    queue.setAppid(regionAppid);
                    queueAppid = regionAppid;
                }
                String value = deployConfig.get(name + "."+queue.getName());
                if(StringUtils.isNotEmpty(value)){
                    queue.setAppid(value);
                    queueAppid = value;
                }
                if (queueAppid != null) {
                    initQueue(name, queue,isNeedDeploy(queueAppid));
                } else {
                    // A queue with no appid from any source is consumed on every instance.
                    initQueue(name, queue,true);
                }
            } catch (Exception t) {
                logger.error("Not deploy mq for  queue " + name + "/" + queue.getName() + " ," + t.getMessage() , t);
            }
        }
    }

    /**
     * When the instance is neither app-split nor deployed as a single stand-alone app, every queue
     * is deployed. Otherwise the queue is deployed only if any comma-separated configured appid
     * exactly equals one of the instance's appids. For example, "fi,hr" with instance appids
     * ["hr"] gives true. With no instance appids, the result is false.
     */
    private static boolean isNeedDeploy(String appid){
        String[] deployAppIds = Instance.getAppIds();
        boolean isCurrentDeployAlone = deployAppIds != null && deployAppIds.length == 1 && AppUtils.isDeployAloneApp(deployAppIds[0]);
        if(!Instance.isAppSplit() && ! isCurrentDeployAlone){
            return true;
        }
        if(deployAppIds == null){
            return false;
        }
        String[] configAppIds = appid.split(",");
        for (String dappid : deployAppIds) {
            for (String configAppId : configAppIds) {
                if(configAppId.equals(dappid)){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Maps each appid to its sequential queues, keyed "region.queueName". sequentialQueueRegion
     * maps the same keys back to their region for the election callbacks.
     */
    private static Map<String,Map<String, QueueDef>> sequentialQueueMap = new ConcurrentHashMap<>(1);
    private static final Map<String,String> sequentialQueueRegion = new ConcurrentHashMap<>(2);
    private static void initQueue(String region, QueueDef queueDef,boolean isCurrentApp) {
        QueueManager.add(region, queueDef,isCurrentApp);
        // Only sequential queues consumed by this instance join an election. Those without an
        // appid are grouped under "*".
        if(isCurrentApp && queueDef.isSequential()){
            String appid = queueDef.getAppid();
            if(appid == null){
                appid = "*";
            }
            // Keyed by region and queue name, so sequential queues with the same appid and region
            // are all kept.
            final Map<String, QueueDef> sequentialAppQueue = sequentialQueueMap.computeIfAbsent(appid, k -> new HashMap<>(2));
            String queueKey = region + "." + queueDef.getName();
            sequentialQueueRegion.put(queueKey, region);
            sequentialAppQueue.put(queueKey,queueDef);
        }
    }
    private static void initSequentialQueueElect() {
        if(!sequentialQueueMap.isEmpty()){
            sequentialQueueMap.forEach((appid,sequentialQueueList)->{
                if(!sequentialQueueList.isEmpty()){
                    // One elector per appid, so all sequential queues in a group start and stop
                    // together on whichever node is master.
                    Elector elector = ElectFactory.getElector("SequentialQueueElect_" + appid);
                    elector.registerListener(new ElectorListener() {
                        public void notifyLostMaster() {
                            // On losing mastership, every consumer in the group is stopped.
                            sequentialQueueList.forEach((queueKey,sequentialQueue)->{
                                String region = sequentialQueueRegion.get(queueKey);
                                Consumer conumer = QueueManager.getLazyInitConsumer(region, sequentialQueue.getName());
                                conumer.$$stop();
                            });
                        }
                        public void notifyMaster() {
                            sequentialQueueList.forEach((queueKey,sequentialQueue)->{
                                String region = sequentialQueueRegion.get(queueKey);
                                Consumer consumer = QueueManager.getLazyInitConsumer(region, sequentialQueue.getName());
                                // For RabbitMQ consumers, the channel is replaced when
                                // ChannelFactory reports it needs rebuilding, before the consumer
                                // starts again as master.
                                if(consumer instanceof RabbitConsumer){
                                    RabbitConsumer rabbitConsumer = (RabbitConsumer) consumer;
                                    if(ChannelFactory.isChannelNeedReBuild(rabbitConsumer.getChannel())) {
                                        rabbitConsumer.setChannel(ChannelFactory.getChannel(region));
                                    }
                                }

                                consumer.start();
                            });
                        }
                    });
                    // The listener is registered before the elector starts, so it sees the first
                    // notification.
                    elector.start();
                }
            });
        }
    }

    private static void initConfigQueueDeploy(){
        // The property value is parsed in java.util.Properties format, one "region.queue=appid"
        // pair per line. A parse error is logged and no overrides are applied.
        String config = System.getProperty("mq.consumer.deployAppIds.config");
        if(StringUtils.isNotEmpty(config)){
            try {
                Properties prop = new Properties();
                StringReader reader = new StringReader(config);
                prop.load(reader);
                for (Map.Entry<Object, Object> next : prop.entrySet()) {
                    String values = next.getValue().toString();
                    String key = next.getKey().toString();
                    deployConfig.putIfAbsent(key,values);
                }
            } catch (IOException e) {
                logger.error("load config error,config key: mq.consumer.deployAppIds.config",e);
            }
        }
    }
}
