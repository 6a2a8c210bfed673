/*
 * Implements MQFactory for RocketMQ by turning a region and queue into a RocketPublisher. The
 * simple path resolves the real queue name and requires a queue definition for it. The app-id path
 * derives an app-specific queue name and defines that queue for the app first. Both then look up
 * the region's connection info, take the cached producer for the queue, and wrap it.
 */
package kd.bos.mq.rocket;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.log4j.Logger;
import org.apache.rocketmq.client.producer.MQProducer;

public class RocketFactory extends MQFactory {
	private static Logger logger = Logger.getLogger(RocketFactory.class);
	
	public RocketFactory() {
		
	}
	
	@Override
	public MessagePublisher createSimplePublisher(String region ,String queueName) {
		// The region is required because it selects both the queue definition and the server key.
		if (region == null) {
			throw new KDException( BosErrorCode.rocketmqConfiguration ,"region cann`t been null: " + region +"/" + queueName);
		}
		
		String queueRealName = QueueManager.getRealQueueName(region, queueName);
		QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueRealName);
		if(def == null) {    
			throw new KDException( BosErrorCode.rocketmqConfiguration , "queue not configured for " + region + "/" + queueName);
		}
		
		return _createPublisher(region, queueRealName);
	}

	/**
	 * 创建 RocketMQ 消息发送者
	 * 
	 * @param region
	 * @param queueName
	 * @return
	 */
	private MessagePublisher _createPublisher(String region, String queueName) {
			String serverKey = ProducerFactory.getRegionServerKey(region);
			RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);		
			
			// A producer failure surfaces from getProducer as KDException before the try; only a
			// failure to construct RocketPublisher gets the region and queue added to its message.
			MQProducer producer = ProducerFactory.getProducer(queueName, rocketInfo);
			try {
				return new RocketPublisher(producer, queueName,region, rocketInfo.getVhost());
			} catch (Exception t) {
				logger.error("RocketFactory.createSimplePublisher error", t);
				throw new KDException( t ,BosErrorCode.rocketmqException , "error when create publisher,region:" 
						+ region + ",queueName:" +queueName);
			}
	}

	
	@Override
	public MessagePublisher $createPublisherWithAppid(String region,QueueDef def,String appid) {
		String queueRealName = QueueManager.getRealQueueNameWithAppid(region, def.getName(), appid);
		// The queue is defined for the app before the publisher is created, so the app-specific
		// name has a definition behind it.
		QueueManager._$defineQueue(region, def,appid);
		return _createPublisher(region, queueRealName);
	}


}
