/*
 * Publishes a message map to a queue in a region, either directly or tied to the current database
 * transaction with a route key; the queue name gets the split suffix when splitting is enabled.
 */
package kd.bos.dts;

import java.util.Map;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class DtsMsgSender {

	public static void sendWithTranscation(String region, String queue, Map<String, Object> msg, String routeKey) {
		MessagePublisher publisher = MQFactory.get().createSimplePublisher(region, getQueue(queue));
		try {
			publisher.publishInDbTranscation(routeKey, msg);
		} finally {
			// Closed in finally so the publisher is released even if publishing throws.
			publisher.close();
		}
		return;
	}

	public static void send(String region, String queue, Map<String, Object> msg) {
		MessagePublisher publisher = MQFactory.get().createSimplePublisher(region, getQueue(queue));
		try {
			publisher.publish(msg);
		} finally {
			publisher.close();
		}
		return;
	}

	private static String getQueue(String queue) {
		if (DtsUtils.isDtsQueueSplit()) {
			return queue + DtsUtils.getDtsQueueSplitKey();
		} else {
			return queue;
		}
	}
}
