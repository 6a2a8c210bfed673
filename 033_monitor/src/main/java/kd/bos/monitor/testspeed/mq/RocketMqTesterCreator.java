/*
 * Builds a list holding a single RocketMQ speed test for the "demo" region and "demo_queue". The
 * steps run in order because each feeds the next: the real queue name, the region's server key,
 * that server's RocketInfo, then a producer for the queue.
 */
package kd.bos.monitor.testspeed.mq;

import java.util.ArrayList;
import java.util.List;

import kd.bos.monitor.testspeed.SpeedTest;
import kd.bos.monitor.testspeed.TesterCreator;
import kd.bos.mq.rocket.ProducerFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.rocketmq.client.producer.MQProducer;

public class RocketMqTesterCreator implements TesterCreator {

	public List<SpeedTest> getTesters() {
		List<SpeedTest> testls = new ArrayList<SpeedTest>();
		String queueRealName = QueueManager.getRealQueueName("demo", "demo_queue");
		String serverKey = ProducerFactory.getRegionServerKey("demo");
		RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
		MQProducer producer = ProducerFactory.getProducer(queueRealName, rocketInfo);
		testls.add(new RocketMqSpeedTest(producer, queueRealName, "demo", serverKey, rocketInfo));
		return testls;
	}

}
