/*
 * Runs the same kind of jobs on RocketMQ, with an in-process name server and broker. setUp starts
 * the test database and sets mq.server.<region> to point at that name server. Each test adds its
 * queue with QueueManager.add instead of config, and the gray-release job is the static one in
 * MQRabbitJobsTest, given 60 seconds per wait.
 */
package kd.bos.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DBTestEnv;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.testsupport.TestRocketMQ;

/**
 * Publish and consume on RocketMQ (name server and broker in-process), the queue added while the
 * node runs, a gray release switched to the standard queue.
 */
class MQRocketJobsTest {
    /**
     * The mqr prefix keeps these regions apart from the RabbitMQ test's mqt ones.
     */
    static final String REGION = "mqr" + Long.toString(System.nanoTime() % 1_000_000_000L, 36);

    @BeforeAll
    static void setUp() throws Exception {
        DBTestEnv.start();
        // The key carries the region name, so only this region is routed to RocketMQ.
        System.setProperty("mq.server." + REGION, "type=rocketmq\nhost=" + TestRocketMQ.namesrvAddr()
                + "\nuser=rocket\npassword=rocket12345\nvhost=test");
    }

    @AfterAll
    static void tearDown() {
        DBTestEnv.leave();
    }

    @Test
    void publishAndConsume() throws Exception {
        QueueDef queue = new QueueDef();
        queue.setName("orders");
        ConsumerDef consumer = new ConsumerDef();
        consumer.setClassName(Recorder.class.getName());
        queue.setConsumers(List.of(consumer));
        // Adding the queue starts the Recorder consumer before anything is published.
        QueueManager.add(REGION, queue);
        MQFactory.get().createSimplePublisher(REGION, "orders").publish("hello rocket");
        // The poll waits up to 60 seconds before returning null.
        assertEquals("hello rocket", Recorder.got.poll(60, TimeUnit.SECONDS));
    }

    @Test
    void afterAGrayReleaseSwitchEveryPublishGoesToTheStandardQueue() throws Exception {
        MQRabbitJobsTest.publishThriceAfterAGrayReleaseSwitch(REGION, 60);
    }

    public static class Recorder implements MessageConsumer {
        static final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(Object message, String routeKey, boolean redelivered, MessageAcker acker) {
            got.add(message);
        }
    }
}
