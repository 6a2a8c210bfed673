package kd.bos.mq;

@FunctionalInterface
public interface MessageConsumer {

	/**
	 * 
	 * @param message
	 * @param routeKey
	 * @param redelivered 是否重复消费消息
	 * @param acker
	 */
	void onMessage(Object message, String routeKey, boolean redelivered, MessageAcker acker);

	/**
	 * 订阅消息的路由没有通配符，当前消费者只接收按此路由发送的消息
	 * 注意：使用rabbitmq确保发送端需要定义只能路由发送消息，queue.binding-rowkeys能作为通配符
	 * @return
	 */
	default String getRouteKey(){return null;};
}
