/*
 * Sends and receives broadcast messages over RocketMQ. registerBroadcastConsumer always starts a
 * broadcasting-mode consumer on the cluster-wide queue. When the instance is split by app, it also
 * starts one for each supported app id, and every consumer hands each message body to
 * MessageReceive. The broadcastMessage methods look up connection info, take the cached producer
 * from ProducerFactory, and send to the topic named from vhost and queue, the same name the
 * consumers subscribe to. Started consumers are kept in a shared map, so registering again reuses
 * one that is still running.
 */
package kd.bos.mq.rocket;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.Broadcast;
import kd.bos.mq.broadcast.Configure;
import kd.bos.mq.broadcast.MessageReceive;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.MQConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.apache.rocketmq.remoting.exception.RemotingException;

/**
 * 广播消息
 */
public class RocketBroadcast extends Broadcast {
	/**
	 * Selects the "mq.server.broadcast" server key; per-app regions append "_" and the app id.
	 */
	private static final String BROADCAST_REGION = "broadcast";
	/**
	 * The cluster name is part of the queue, so each cluster's broadcasts use their own topic.
	 */
	private final static String BROADCAST_QUEUE = "broadcast_queue_"+ Instance.getClusterName();
	private final static Log logger = LogFactory.getLog(RocketBroadcast.class);
	/**
	 * Holds the default consumer under BROADCAST_QUEUE and per-app consumers under the bare app
	 * id.
	 */
	private static Map<String, MQConsumer> MQConsumerMap = new ConcurrentHashMap<>(8);
	
	/**
	 * 默认消费者，如果没有进行分表，则将不会进行多账户的监听，直接使用默认的
	 */
	private static void regist() {
		try {
			DefaultMQPushConsumer mqConsumer = (DefaultMQPushConsumer) MQConsumerMap.get(BROADCAST_QUEUE);
			// Returns early while the default consumer runs, so repeated registration does not
			// build a second client.
			if (mqConsumer != null
					&& mqConsumer.getDefaultMQPushConsumerImpl().getServiceState() == ServiceState.RUNNING) {
				return;
			}
			mqConsumer = ConsumerFactory.getConsumer(BROADCAST_REGION , BROADCAST_QUEUE);
			// In BROADCASTING mode every consumer instance in the group receives each message,
			// rather than the group splitting them.
			mqConsumer.setMessageModel(MessageModel.BROADCASTING);
			// The whole batch is reported consumed after each body is passed on; no per-message
			// status is returned.
			mqConsumer.registerMessageListener((List<MessageExt> msgs, ConsumeConcurrentlyContext context) -> {
				for (MessageExt msg : msgs) {
					MessageReceive.instance().onMessage(msg.getBody());
				}
				return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
			});
			mqConsumer.start();
			// Stored only after start succeeds, so a failed start leaves no entry and a later call
			// retries.
			MQConsumerMap.put(BROADCAST_QUEUE, mqConsumer);
		} catch (MQClientException e) {
			ExceptionLogger.log("Can't regist consumer for RocketBroadcast ", e);
			throw new KDException(e, BosErrorCode.mqException ,"Can't regist consumer for RocketBroadcast");
		}
	}
	

	
	private static void regist(String appId) {
		DefaultMQPushConsumer broadcastConsumer = (DefaultMQPushConsumer) MQConsumerMap.get(appId);
		if (broadcastConsumer != null
				&& broadcastConsumer.getDefaultMQPushConsumerImpl().getServiceState() == ServiceState.RUNNING) {
			return;
		}
		// For app id "a1" this uses region "broadcast_a1" and queue BROADCAST_QUEUE plus "_a1".
		// Here getConsumer sits outside the try, but it raises its own KDException on client
		// errors.
		broadcastConsumer = ConsumerFactory.getConsumer(getAppRegion(appId) , getBroadcastQueue(appId));
		try {
			broadcastConsumer.setMessageModel(MessageModel.BROADCASTING);
			broadcastConsumer.registerMessageListener((List<MessageExt> msgs, ConsumeConcurrentlyContext context)-> {
				for (MessageExt msg : msgs) {
					MessageReceive.instance().onMessage(msg.getBody());
				}
				return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
			});
			broadcastConsumer.start();
			MQConsumerMap.put(appId, broadcastConsumer);
		} catch (MQClientException e) {
			ExceptionLogger.log("Can't regist consumer for appid RocketBroadcast,appid:" + appId, e);
			throw new KDException(e, BosErrorCode.mqException ,"Can't regist consumer for appid RocketBroadcast,appid:" + appId);
		}
	}

	private static final String getAppRegion(String appId) {
		return  BROADCAST_REGION + "_" + appId;
	}

	private static final String getBroadcastQueue(String appId) {
		// 默认queue基础上+appId
		return BROADCAST_QUEUE + '_' + appId;
	}

	@Override
	public void registerBroadcastConsumer() {
		// The default consumer is registered even when the instance is not split. Per-app
		// consumers are added only for app ids of this instance that also appear in the supported
		// set.
		regist();
		try {
			if (!Instance.isAppSplit()) {
				return;
			}
			String[] appIds = Instance.getAppIds();
			if (appIds == null) {
				return;
			}
			Set<String> supportedAppids = Configure.getSupportBroadcastAppids();
			for (String appId : appIds) {
				if (supportedAppids.contains(appId)) {
					regist(appId);
				}
			}
		} catch (Exception e) {
			// Any exception from the app lookups or per-app registration is wrapped as a rocketmq
			// error.
			throw new KDException(e, BosErrorCode.rocketmqException,"can't init RocketBroadcastConsumer");
		}
	}

	@Override
	public void broadcastMessage(byte[] message) {
			// Setting the system property "boradcast.disable" to "true" makes sending a silent
			// no-op; the key must be spelled exactly this way.
			if (broadcastDisable()) {
				return;
			}
			try {
				String serverKey = ProducerFactory.getRegionServerKey(BROADCAST_REGION);
				RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
				DefaultMQProducer producer = (DefaultMQProducer)ProducerFactory.getProducer(BROADCAST_QUEUE, rocketInfo);
				
				String groupAndTopicName = ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(),BROADCAST_QUEUE); 	
				// The topic name matches what the default consumers subscribed to, and the "*" tag
				// fits their all-tags subscription.
				Message rocketMessage = new Message(groupAndTopicName, "*", message);
				producer.send(rocketMessage);
			} catch ( MQClientException | InterruptedException | RemotingException | MQBrokerException e) {
				// 记录日志
				logger.error(e);
				throw new KDException(e, BosErrorCode.rocketmqException,"boradcastMessage can't send" + e.getMessage());
			}
	}

	@Override
	public void broadcastMessage(String appId, byte[] message) {
		if (broadcastDisable()) {
			return;
		}
		
		// Unsupported app ids fail before any send, even when the instance is not split.
		if (!Configure.getSupportBroadcastAppids().contains(appId)) {
			throw new KDException(BosErrorCode.mqException ,"app" + appId + " not support broadcast");
		}
	
		try {
			// When split, the message goes to the app's own region and queue. Otherwise it goes to
			// the default broadcast queue and reaches every default consumer.
			if (Instance.isAppSplit()) {
				String serverKey = ProducerFactory.getRegionServerKey(getAppRegion(appId));
				RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
				DefaultMQProducer rocketproducer = (DefaultMQProducer) ProducerFactory.getProducer(getBroadcastQueue(appId), rocketInfo);

				String groupAndTopicName = ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(),getBroadcastQueue(appId)); 	
				Message rocketMessage = new Message(groupAndTopicName, "*", message);
				rocketproducer.send(rocketMessage);
			} else {
				String serverKey = ProducerFactory.getRegionServerKey(BROADCAST_REGION);
				RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
				DefaultMQProducer rocketproducer = (DefaultMQProducer)ProducerFactory.getProducer(BROADCAST_QUEUE, rocketInfo);
				
				String groupAndTopicName = ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(),BROADCAST_QUEUE); 	
				Message rocketMessage = new Message(groupAndTopicName, "*", message);
				rocketproducer.send(rocketMessage);
			}
		} catch (MQClientException | InterruptedException | RemotingException | MQBrokerException e) {
			// 记录日志
			logger.error(e);
			throw new KDException(e, BosErrorCode.rocketmqException , "boradcastMessage can't send,appid" + appId + ",errorMessage" + e.getMessage());
		}
		
		
	}

	private boolean broadcastDisable() {
		return Boolean.getBoolean("boradcast.disable");
	}
}
