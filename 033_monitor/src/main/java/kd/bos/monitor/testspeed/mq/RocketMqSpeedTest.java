/*
 * Times one publish through a RocketMQ producer as a connection speed test. doTest builds a
 * message with toMessage, encodes it with MessageSerde, addresses it to the topic name derived
 * from the vhost and queue name, and sends it. The producer is shut down after every run, whether
 * or not the send succeeded.
 */
package kd.bos.monitor.testspeed.mq;

import java.security.SecureRandom;
import java.util.Random;

import kd.bos.context.OperationContextCreator;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.testspeed.SpeedTest;
import kd.bos.mq.rocket.ProducerFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.rocketmq.RocketInfo;

import org.apache.rocketmq.client.producer.MQProducer;

public class RocketMqSpeedTest implements SpeedTest {
	private static final Log logger = LogFactory.getLog(RocketMqSpeedTest.class);
	/**
	 * One shared SecureRandom across all instances supplies the message inner ids.
	 */
	private static Random random = new SecureRandom();
	private MQProducer producer;
	private String queueName;
	private String serverKey;

	private RocketInfo rocketInfo;

	public RocketMqSpeedTest(MQProducer producer, String queueName, String region, String serverKey,
			RocketInfo rocketInfo) {
		this.producer = producer;
		this.queueName = queueName;
		this.serverKey = serverKey;
		this.rocketInfo = rocketInfo;
	}

	@Override
	public void doTest() {
		try {
			// Makes sure an operation context exists on this thread before toMessage builds the
			// request context.
			OperationContextCreator.getOrCreateForBos();
			Message message = toMessage("rocketmq speed test");
			byte[] bytes = MessageSerde.get().encode(message);
			String groupAndTopicName = ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(), queueName);
			// The tag "*" is passed as the second argument, and the encoded bytes become the body.
			org.apache.rocketmq.common.message.Message rocketMessage = new org.apache.rocketmq.common.message.Message(
					groupAndTopicName, "*", bytes);
			producer.send(rocketMessage);

		} catch (Exception e) {
			logger.error("test RocketMq connect exception", e);
		} finally {
			producer.shutdown();
		}
	}

	@Override
	public String getName() {
		// Combines the server key with the host from the RocketInfo, for example
		// "MqServerKey:k,h".
		return "MqServerKey:" + serverKey + "," + rocketInfo.getHost();
	}

	@Override
	public String getDes() {
		return "RocketMq publish message to the demo queue";
	}

	/**
	 * Wraps the body with a fresh MQ request context and a random long inner id.
	 */
	private Message toMessage(Object body) {
		Message message = new Message();
		message.setBody(body);
		RequestContext rc = RequestContextCreator.createForMQ();
		message.setRequestContext(rc);
		message.setInnerId(random.nextLong());
		return message;
	}

}
