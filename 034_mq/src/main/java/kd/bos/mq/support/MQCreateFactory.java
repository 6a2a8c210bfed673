/*
 * Chooses the MQ factory that builds publishers for a region. Lightweight deployments get a fake
 * factory loaded by class name on each call; otherwise it is the extension registered for the
 * region's MQ type. Both creation methods share the same null-region check and selection.
 */
package kd.bos.mq.support;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.instance.Instance;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.util.resource.Resources;

public class MQCreateFactory extends MQFactory {

	/**
	 * Resolves factories by the type string QueueManager.getMQType returns for a region.
	 */
	private static ExtensionFactory<MQFactory> mqExtensionFactory = ExtensionFactory.getExtensionFacotry(MQFactory.class);
	public MQCreateFactory() {
		super();
	}

	@Override
	public MessagePublisher createSimplePublisher(String region, String queue) {
		if (region == null) {
			throw new KDException(BosErrorCode.rocketmqConfiguration, "region cann`t been null: " + region + "/" + queue);
		}
		if (Instance.isLightWeightDeploy()) {
			MQFactory rabbitFactoryFake = null;
			try {
				// The fake factory is instantiated again on every call, and any of the three
				// reflection failures is rethrown as a KDException.
				rabbitFactoryFake = (MQFactory) Class.forName("kd.bos.fake.mq.RabbitFactoryFake").newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				throw new KDException(e, BosErrorCode.rabbitmqException, Resources.getString("初始化 RabbitFactoryFake 錯誤", "MQFactory_0",
						"bos-mq"));
			}
			return rabbitFactoryFake.createSimplePublisher(region, queue);
		}
		// The region's configured type picks which registered factory builds the publisher.
		String type = QueueManager.getMQType(region);
		return mqExtensionFactory.getExtension(type).createSimplePublisher(region, queue);
	}

	@Override
	public MessagePublisher $createPublisherWithAppid(String region, QueueDef queue, String appid) {
		if (region == null) {
			throw new KDException(BosErrorCode.rocketmqConfiguration, "region cann`t been null: " + region + "/" + queue);
		}

		if (Instance.isLightWeightDeploy()) {
			MQFactory rabbitFactoryFake = null;
			try {
				rabbitFactoryFake = (MQFactory) Class.forName("kd.bos.fake.mq.RabbitFactoryFake").newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				throw new KDException(e, BosErrorCode.rabbitmqException, Resources.getString("初始化 RabbitFactoryFake 错误", "MQFactory_0",
						"bos-mq"));
			}
			return rabbitFactoryFake.$createPublisherWithAppid(region, queue, appid);
		}

		String type = QueueManager.getMQType(region);
		return mqExtensionFactory.getExtension(type).$createPublisherWithAppid(region, queue, appid);
	}
}
