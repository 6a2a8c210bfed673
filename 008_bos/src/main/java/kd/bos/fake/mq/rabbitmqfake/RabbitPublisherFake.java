/*
 * Implements MessagePublisher by sending every message to the fake Channel's queue, using an empty
 * exchange. Each public publish overload, including the in-transaction ones, funnels through
 * publish0. Only the message and the queue name fixed at construction reach Channel.publish.
 */
package kd.bos.fake.mq.rabbitmqfake;

import kd.bos.mq.MessagePublisher;

/**
 * 模拟Rabbit的发布
 */
public class RabbitPublisherFake implements MessagePublisher {
    String queueName ;

    /**
     * The zone argument is not kept.
     */
    public RabbitPublisherFake(String zone, String queueName){
        this.queueName = queueName;
    }


    @Override
    public void publish(byte[] bytes) {
        publish0(bytes);
    }

    @Override
    public void publish(String message) {
        publish0(message);
    }

    @Override
    public void publish(Object o) {
        publish0(o);
    }


    @Override
    public void publishInDbTranscation(String routeKey, Object msg) {
        publish0(msg, null, true, routeKey);
    }

    @Override
    public void publishInDbTranscation(Object msg) {
        publish0(msg, null, true, "");
    }

    private void publish0(Object message) {
        publish0(message, null, false, null);
    }

    private void publish0(Object message,String syn,boolean inDbTransaction,String routeKey){
        Channel.publish("", getQueueName(), message);
    }


    private String getQueueName() {
        return queueName;
    }

    @Override
    public void close() {

    }
}
