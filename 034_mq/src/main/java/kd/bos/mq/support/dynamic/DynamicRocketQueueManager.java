/*
 * Supplies both delete operations for a Rocket-based dynamic queue manager; each writes an
 * error-level entry through a shared class logger and returns true for any name.
 */
package kd.bos.mq.support.dynamic;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DynamicRocketQueueManager extends AbstractDynamicQueueManager {

	private static final Log logger = LogFactory.getLog(DynamicRocketQueueManager.class);

	@Override
	public boolean deleteQueue(String queueName) {
		logger.error("unimplements delete rocket queue");
		return true;
	}

	@Override
	public boolean deleteQueueByRealName(String realQueueName) {
		logger.error("unimplements delete rocket queue");
		return true;
	}
}
