/*
 * Provides RocketMQ admin operations for the gray-release layer: it counts a queue's backlog and
 * consumers, deletes its topic, and starts consumers. Each region resolves to a server key. That
 * key's admin client is created once, started and cached, and every operation reuses it. Logical
 * queue names are turned into the broker-side topic and group name through the region's vhost.
 * shutdown stops all cached clients and empties the cache, so the next call builds a fresh client.
 */
package kd.bos.mq.rocket;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.stat.ConsumerStats;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.MQGrayManager;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.admin.ConsumeStats;
import org.apache.rocketmq.common.protocol.body.ClusterInfo;
import org.apache.rocketmq.common.protocol.body.Connection;
import org.apache.rocketmq.common.protocol.body.ConsumerConnection;
import org.apache.rocketmq.remoting.RPCHook;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.apache.rocketmq.tools.command.CommandUtil;

public class RocketMQGrayManager implements MQGrayManager {

    /**
     * Keyed by server key rather than region, so regions on the same server share one admin
     * client; the concurrent map lets the first, unlocked read in getMQGrayManager run without the
     * class lock.
     */
    private final static Map<String, DefaultMQAdminExt> mqGrayManagerCache = new ConcurrentHashMap<>(8);
    /**
     * Double-checked lazy creation: the outer check skips the lock once a client exists, and the
     * inner check under the class lock stops two threads from building and starting two clients
     * for one key. The client is started before it is cached, so callers never get an unstarted
     * one; if start throws, nothing is cached and the next call tries again.
     */
    public static DefaultMQAdminExt getMQGrayManager(String region) throws MQClientException {
        String serverKey = ProducerFactory.getRegionServerKey(region);
        DefaultMQAdminExt mqAdmin = mqGrayManagerCache.get(serverKey);
        if (mqAdmin == null) {
            synchronized (RocketMQGrayManager.class) {
                mqAdmin = mqGrayManagerCache.get(serverKey);
                if(mqAdmin == null){
                    RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
                    RPCHook aclRPCHook = ProducerFactory.getAclRPCHook(rocketInfo.getUsername(),rocketInfo.getPassword());
                    mqAdmin = new DefaultMQAdminExt(aclRPCHook);
                    // Using the server key as instance name keeps admin clients for different
                    // servers from sharing one client identity inside the RocketMQ client.
                    mqAdmin.setInstanceName(serverKey);
                    mqAdmin.setNamesrvAddr(rocketInfo.getHost());

                    mqAdmin.start();

                    mqGrayManagerCache.put(serverKey, mqAdmin);
                }
            }
        }
        return mqAdmin;
    }

    @Override
    public long messageCount(String region, String queueName) {
        // Starts from the messages this cluster has marked as in progress (0 when stats are off)
        // and adds the broker backlog, which is the sum over queues of broker offset minus
        // consumer offset; e.g. 3 active plus a diff of 40 gives 43.
        long messageCount = ConsumerStats.getActiveCount(queueName);
        try {
            // The same derived name serves as topic and consumer group, which is why it can be
            // passed where a group name is expected.
            String realQueueName = getRealQueueName(region, queueName);
            DefaultMQAdminExt mqAdmin = getMQGrayManager(region);
            ConsumeStats consumeStats = mqAdmin.examineConsumeStats(realQueueName);
            messageCount+=consumeStats.computeTotalDiff();
        } catch (InterruptedException | MQBrokerException | MQClientException | RemotingException e) {
            // Checked RocketMQ failures are rethrown unchecked because the interface methods
            // declare none.
            throw new RuntimeException("query message count error on topic", e);
        }
        return messageCount;
    }

    @Override
    public long consumerCount(String region, String queueName) {
        int consumerNum = 0;
        try{
            DefaultMQAdminExt mqAdmin = getMQGrayManager(region);
            String realQueueName = getRealQueueName(region, queueName);
            ConsumerConnection consumerConnection = mqAdmin.examineConsumerConnectionInfo(realQueueName);
            HashSet<Connection> connectionSet = consumerConnection.getConnectionSet();
            // Each connection in the set is one consumer client connected under the group; the
            // unary plus changes nothing.
            consumerNum += +connectionSet.size();
        }catch (InterruptedException | RemotingException | MQClientException e) {
            throw new RuntimeException("query consumer count error, queueName: " + queueName, e);
        } catch (MQBrokerException brokerException){
            consumerNum = 0;
        }
        return consumerNum;
    }

    @Override
    public void deleteQueue(String region, String queueName) {
        // The RocketInfo is needed again at the end for the name server host.
        String serverKey = ProducerFactory.getRegionServerKey(region);
        RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
        try {
            DefaultMQAdminExt mqAdmin = getMQGrayManager(region);
            String realQueueName = getRealQueueName(region, queueName);
            ClusterInfo clusterInfo = mqAdmin.examineBrokerClusterInfo();
            HashMap<String, Set<String>> clusterAddrTable = clusterInfo.getClusterAddrTable();

            Iterator<Map.Entry<String, Set<String>>> it = clusterAddrTable.entrySet().iterator();
            // RocketMQ keeps redelivered messages for a consumer group in a topic named with this
            // prefix, so it is deleted alongside the main topic.
            String retryQueue = "%RETRY%" + realQueueName;
            while (it.hasNext()) {
                Map.Entry<String, Set<String>> next = it.next();
                // For every cluster, both topics are removed from all of its master brokers; the
                // value set of each entry is not used, only the cluster name.
                Set<String> brokers = CommandUtil.fetchMasterAddrByClusterName(mqAdmin, next.getKey());
                mqAdmin.deleteTopicInBroker(brokers, realQueueName);
                mqAdmin.deleteTopicInBroker(brokers, retryQueue);
            }
            // Only the single host from RocketInfo is sent the name-server deletion, after every
            // broker has been handled.
            Set<String> nameSrv = Collections.singleton(rocketInfo.getHost());
            mqAdmin.deleteTopicInNameServer(nameSrv, realQueueName);
            mqAdmin.deleteTopicInNameServer(nameSrv, retryQueue);
        } catch (RemotingException | MQBrokerException | InterruptedException | MQClientException e) {
            throw new RuntimeException("delete queue error", e);
        }
    }

    @Override
    public Consumer registerConsumer(String region, String queueName, boolean autoAck, int concurrency, MessageConsumer messageConsumer, int maxQueueLength) {
        try{
            RocketConsumer standardConsumer = new RocketConsumer(region, queueName, autoAck, concurrency, messageConsumer, maxQueueLength);
            standardConsumer.start();
            return standardConsumer;
        }catch (Exception e){
            throw new RuntimeException("", e);
        }
    }

    @Override
    public void shutdown() {
        // Holding the same lock as getMQGrayManager keeps new clients from being created and
        // cached while the map is shut down and cleared.
        synchronized (RocketMQGrayManager.class) {
            Iterator<Map.Entry<String, DefaultMQAdminExt>> it = mqGrayManagerCache.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, DefaultMQAdminExt> next = it.next();
                //取出mq灰度访问器
                DefaultMQAdminExt mqAdminExt = next.getValue();
                mqAdminExt.shutdown();
            }
            mqGrayManagerCache.clear();
        }
    }

    /**
     * Region goes to server key, then to RocketInfo, and that server's vhost is combined with
     * queueName to give the name used on the broker.
     */
    private String getRealQueueName(String region, String queueName) {
        String serverKey = ProducerFactory.getRegionServerKey(region);
        RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
        return ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(), queueName);
    }
}
