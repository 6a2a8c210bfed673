package kd.bos.fake.mq.rabbitmqfake;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The lightweight deployment's in-process RabbitMQ: a queue of messages per queue name.
 */
public class Channel {
    private static final Map<String, BlockingQueue<Object>> queues = new ConcurrentHashMap<>();

    private Channel() {
    }

    public static void queueDeclare(String exchange, String queueName) {
        queue(queueName);
    }

    public static void publish(String exchange, String queueName, Object message) {
        queue(queueName).add(message);
    }

    /**
     * The queue of the name, declared on first use.
     */
    public static BlockingQueue<Object> queue(String queueName) {
        return queues.computeIfAbsent(queueName, k -> new LinkedBlockingQueue<>());
    }
}
