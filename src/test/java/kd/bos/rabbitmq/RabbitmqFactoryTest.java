package kd.bos.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DeliverCallback;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.context.OperationContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.junit.jupiter.api.Test;

class RabbitmqFactoryTest {

    @Test
    void connectionPerServerKeyDeliversOnItsOwnPool() throws Exception {
        // threadNumber=1 sizes the connection's delivery pool, whose one thread the assert below
        // expects to be named MQ-rabbit-pool-1.
        System.setProperty("mq.test.rabbit", "host=127.0.0.1\nport=5672\nuser=guest\npassword=guest\nvhost=/\nthreadNumber=1");
        Connection con = RabbitmqFactory.getConnection("mq.test.rabbit");
        assertSame(con, RabbitmqFactory.getConnection("mq.test.rabbit"));
        BlockingQueue<String> got = new ArrayBlockingQueue<>(1);
        try (Channel channel = con.createChannel()) {
            String queue = channel.queueDeclare().getQueue();
            // Records the delivery thread's name, the body and whether OperationContext is null,
            // in one string for a single equality check.
            DeliverCallback onMessage = (tag, delivery) -> got.add(Thread.currentThread().getName() + " "
                    + new String(delivery.getBody(), StandardCharsets.UTF_8) + " " + (OperationContext.get() == null));
            // Auto-ack is on, so the delivered message needs no explicit acknowledgement.
            channel.basicConsume(queue, true, onMessage, tag -> { });
            channel.basicPublish("", queue, null, "hello".getBytes(StandardCharsets.UTF_8));
            // delivered on the connection's pool, as a unit of work that leaves no context behind
            assertEquals("MQ-rabbit-pool-1 hello true", got.poll(10, TimeUnit.SECONDS));
        }
        // Closing the channel leaves the shared connection open.
        assertTrue(con.isOpen());
    }

    @Test
    void missingServerConfigIsRefused() {
        KDException e = assertThrows(KDException.class, () -> RabbitmqFactory.getConnection("mq.test.none"));
        assertEquals(BosErrorCode.rabbitmqConfiguration, e.getErrorCode());
    }
}
