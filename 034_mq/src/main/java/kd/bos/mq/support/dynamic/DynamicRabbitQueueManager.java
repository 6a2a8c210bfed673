/*
 * Deletes RabbitMQ queues in the inherited region by logical or real broker name. An IOException
 * from the channel becomes a KDException carrying the name, so true returns only after the delete
 * call completes.
 */
package kd.bos.mq.support.dynamic;

import java.io.IOException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.support.QueueManager;

public class DynamicRabbitQueueManager extends AbstractDynamicQueueManager {
	@Override
	public boolean deleteQueue(String queueName) {
		try {
			// The logical name is first mapped to this region's broker-side name;
			// deleteQueueByRealName skips this mapping.
			String realName = QueueManager.getRealQueueName(region, queueName);
			ChannelFactory.getChannel(region).queueDelete(realName);
		} catch (IOException e) {
			throw new KDException(BosErrorCode.mqException, "deleteQueue:" + queueName, e);
		}
		return true;
	}

	@Override
	public boolean deleteQueueByRealName(String realQueueName) {
		try {
			ChannelFactory.getChannel(region).queueDelete(realQueueName);
		} catch (IOException e) {
			throw new KDException(BosErrorCode.mqException, "deleteQueue:" + realQueueName, e);
		}
		return true;
	}
}
