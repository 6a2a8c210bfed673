/*
 * Starts a short-lived admin client on the name server, walks each cluster's master brokers, and
 * creates or updates the topic on each one before shutting the client down.
 */
package kd.bos.mq.rocket;

import java.util.Set;

import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.remoting.RPCHook;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.apache.rocketmq.tools.command.CommandUtil;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Creates a topic on every master broker of the name server's clusters.
 */
public class RocketMQTopicUtil {
    private RocketMQTopicUtil() {
    }

    public static void createTopic(String namesrvAddr, String topic, RPCHook rpcHook) {
        DefaultMQAdminExt admin = new DefaultMQAdminExt(rpcHook);
        // A name of its own per topic keeps this admin client apart from other RocketMQ clients in
        // the same JVM.
        admin.setInstanceName("topic-" + topic);
        admin.setNamesrvAddr(namesrvAddr);
        try {
            admin.start();
            for (String cluster : admin.examineBrokerClusterInfo().getClusterAddrTable().keySet()) {
                Set<String> masters = CommandUtil.fetchMasterAddrByClusterName(admin, cluster);
                for (String addr : masters) {
                    // The arguments are 4 read queues, 4 write queues and permission value 6. A
                    // failure on one broker stops the loop, so earlier brokers keep the topic.
                    admin.createAndUpdateTopicConfig(addr, new TopicConfig(topic, 4, 4, 6));
                }
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.rocketmqException, "can't create topic " + topic);
        } finally {
            admin.shutdown();
        }
    }
}
