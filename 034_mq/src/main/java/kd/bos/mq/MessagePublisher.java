package kd.bos.mq;

public interface MessagePublisher {

	void publish(byte[] msgBytes);

	void publish(String message);

	void publish(Object message);

	/**
	 * 在数据库事务提交后发布消息
	 * 
	 * @param routeKey
	 * @param message
	 */
	void publishInDbTranscation(String routeKey, Object message);

	/**
	 * 在数据库事务提交后发布消息,routekey=queue.getRouteKey()
	 * 
	 * @param message
	 */
	void publishInDbTranscation(Object message);

	void close();

}
