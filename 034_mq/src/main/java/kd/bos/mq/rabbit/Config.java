package kd.bos.mq.rabbit;

/**
 * RabbitMQ switches: mq.publisher.channel.reuse (publishers share a channel per thread and server)
 * and mq.parallel.disable (a consumer handles deliveries on the client's thread, one at a time).
 */
public class Config {
    private Config() {
    }

    public static boolean reusePublisherChannel() {
        return Boolean.getBoolean("mq.publisher.channel.reuse");
    }

    public static boolean disableParallelConsume() {
        return Boolean.getBoolean("mq.parallel.disable");
    }
}
