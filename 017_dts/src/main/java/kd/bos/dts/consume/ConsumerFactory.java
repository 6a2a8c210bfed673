package kd.bos.dts.consume;

import kd.bos.dts.consume.impl.ConsumeExecutor;

/**
 * The consumer of the sync queues: ConsumeExecutor applies each message.
 */
public class ConsumerFactory {
    private static final Consumer consumer = ConsumeExecutor::consume;

    public static Consumer getConsumer() {
        return consumer;
    }
}
