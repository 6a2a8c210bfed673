/*
 * Builds RabbitPublishers for queues. Both entry points wait for MQ initialisation, resolve the
 * real queue name and go through _createPublisher, which takes either the region's shared
 * publisher channel or a new one depending on Config, declares the queue and wraps the channel
 * with the queue's transactional flag. On failure a channel it opened itself is closed, while a
 * shared channel is left open for its other users.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.init.MQInit;
import kd.bos.mq.support.QueueManager;

import org.apache.log4j.Logger;

public class RabbitFactory extends MQFactory {

	private static Logger logger = Logger.getLogger(RabbitFactory.class);

	@Override
	public MessagePublisher createSimplePublisher(String region, String queueName) {
		// A null region is rejected before waiting for initialisation.
		if (region == null) {
			throw new KDException(BosErrorCode.rabbitmqConfiguration,
					new Object[] { "region cann`t been null: " + region + "/" + queueName });
		}
		MQInit.waitForMQFinishInit();
		String queueRealName = QueueManager.getRealQueueName(region, queueName);
		QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueRealName);
		// An unconfigured queue fails here, before any channel is taken.
		if (def == null) {
			throw new KDException(BosErrorCode.rabbitmqConfiguration,
					new Object[] { "queue not configured for " + region + "/" + queueName });
		}
		return _createPublisher(region, queueRealName, def);
	}

	private MessagePublisher _createPublisher(String region, String queueName, QueueDef def) {
		Channel channel;
		boolean reuse = Config.reusePublisherChannel();
		if (reuse) {
			channel = PublisherChannels.getChannel(region);
		} else {
			channel = ChannelFactory.getChannel(region);
		}

		boolean transactional = def.isTransactional();
		try {
			QueueManager.declareIfNeed(channel, region, queueName, def.getMaxQueueLength());
			return new RabbitPublisher(channel, queueName, transactional,region);
		} catch (Exception | Error t) {
			logger.error("RabbitFactory.createSimplePublisher error", t);
			if (!reuse) {
				try {
					channel.close();
				} catch (Exception e) {
					logger.warn("RabbitFactory close channel error", e);
				}
			}
			throw new KDException(t, BosErrorCode.rabbitmqException,
					new Object[] { "error when create publisher" });
		}

	}

	@Override
	public MessagePublisher $createPublisherWithAppid(String region, QueueDef def, String appid) {
		MQInit.waitForMQFinishInit();
		String queueRealName = QueueManager.getRealQueueNameWithAppid(region, def.getName(), appid);
		QueueManager._$defineQueue(region, def, appid);

		return _createPublisher(region, queueRealName, def);
	}

}
