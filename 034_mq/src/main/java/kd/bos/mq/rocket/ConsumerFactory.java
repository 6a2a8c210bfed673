/*
 * Builds an unstarted RocketMQ push consumer for a region and queue. It resolves the region's
 * server key, reads the connection info, and derives one name that serves as both consumer group
 * and topic. It subscribes to every tag and creates the topic if needed. Callers must register a
 * listener and call start themselves. Client errors are logged and rethrown as KDException.
 */
package kd.bos.mq.rocket;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.remoting.RPCHook;

public class ConsumerFactory {

	private static Log logger = LogFactory.getLog(ConsumerFactory.class);

	public static DefaultMQPushConsumer getConsumer(String region,String queueName){
		
		try {
			String serverKey = ProducerFactory.getRegionServerKey(region); 
			RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
			
			// Senders that name their topic with getTopicAndGroupName for the same vhost and queue
			// publish to the topic this consumer subscribes to.
			String groupAndTopicName = ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(), queueName); 	
			RPCHook rpcHook = ProducerFactory.getAclRPCHook(rocketInfo.getUsername(), rocketInfo.getPassword());
			//同一个queue按照group分配消息
			DefaultMQPushConsumer  consumer = new DefaultMQPushConsumer(groupAndTopicName, rpcHook,new AllocateMessageQueueAveragely());			
			
			consumer.setNamesrvAddr(rocketInfo.getHost());
			consumer.subscribe(groupAndTopicName, "*");
			
			RocketMQTopicUtil.createTopic(rocketInfo.getHost(), groupAndTopicName, rpcHook);
			return consumer;
		} catch (MQClientException e) {
			logger.error("ConsumerFactory  getConsumer failed:",e);
			throw new KDException(e, BosErrorCode.rocketmqException , "ConsumerFactory  getConsumer failed" + e.getMessage());
		}
	}
}
