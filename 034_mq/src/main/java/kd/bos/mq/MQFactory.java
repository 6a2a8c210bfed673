/*
 * Hands out one lazily built MQCreateFactory as the MQFactory that creates message publishers for
 * a region and queue.
 */
package kd.bos.mq;

import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.MQCreateFactory;

public abstract class MQFactory {

	private static volatile MQCreateFactory factory = null;

	public static MQFactory get() {

		// The volatile field and the second null check under the class lock stop concurrent first
		// callers from building two instances.
		if (factory == null) {
			synchronized (MQFactory.class) {
				if (factory == null) {
					initFactory();
				}
			}
		}

		return factory;
	}

	private static void initFactory() {
		factory = new MQCreateFactory();
	}

	public abstract MessagePublisher createSimplePublisher(String region, String queueName);

	public abstract MessagePublisher $createPublisherWithAppid(String region, QueueDef queueDef, String appid);
	
}
