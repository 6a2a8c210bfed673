package kd.bos.mq;

import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.MQCreateFactory;

public abstract class MQFactory {

	private static volatile MQCreateFactory rabbit = null;

	public static MQFactory get() {

		if (rabbit == null) {
			synchronized (MQFactory.class) {
				if (rabbit == null) {
					initFactory();
				}
			}
		}

		return rabbit;
	}

	private static void initFactory() {
		rabbit = new MQCreateFactory();
	}

	public abstract MessagePublisher createSimplePublisher(String region, String queueName);

	public abstract MessagePublisher $createPublisherWithAppid(String region, QueueDef queueDef, String appid);
	
}
