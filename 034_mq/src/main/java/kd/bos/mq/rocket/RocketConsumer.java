/*
 * Wraps a RocketMQ push consumer behind the framework's Consumer interface. The constructor only
 * records settings and increments the consumer counter. start builds the client through
 * ConsumerFactory, fixes its thread pool to the concurrency value, and routes each batch through
 * ConsumerManager with a fresh RocketAcker. The acker's status decides whether RocketMQ redelivers
 * the batch, and $$stop shuts the client down.
 */
package kd.bos.mq.rocket;

import java.util.Date;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.ConsumerManager;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * RocketMQ Consumer
 * 
 */
public class RocketConsumer implements Consumer {
	private String queue;
	private boolean autoAck;
	/**
	 * Applied as both minimum and maximum consume threads when start runs; setConcurrency
	 * afterwards does not change an already built client.
	 */
	private int concurrency;
	private MessageConsumer mc;
	private String region;
	private DefaultMQPushConsumer defaultRocketConsumer;
	
	private volatile boolean isStartedFlag;

    private Date startAt;
	
	public RocketConsumer(String region ,String queue, boolean autoAck, int concurrency, MessageConsumer mc, int maxQueueLength) {
		this.region = region;
		this.queue = queue;	
		this.concurrency = concurrency;
		this.mc = mc;
		this.autoAck = autoAck;
		
		ConsumerManager.getConsumerounter().inc();
	}
	
	/**
	 * 区域
	 * 
	 * @return
	 */
	@Override
	public String getRegion() {
		return region;
	}

	@Override
	public void setConcurrency(int concurrency) {
		this.concurrency = concurrency;
	}

	@Override
	public int getConcurrency() {
		return concurrency;
	}

	@Override
	public String getQueueName() {
		return queue;
	}

	/**
	 * autoAck or not
	 * 
	 * @return
	 */
	@Override
	public boolean isAutoAck() {
		return autoAck;
	}

	/**
	 * get message consumer instance
	 * 
	 * @return
	 */
	@Override
	public MessageConsumer getMessageConsumer() {
		return mc;
	}

    

    /**
     * 启动时间
     * @return
     */
    @Override
    public Date getStartAt() {
        return startAt;
    }

    /**
	 * start consumer
	 */
	@Override
	public void start() {		
		try {
			// The flag and start time are set before the client is built, so isStarted reports
			// true even if the rest of start throws.
			isStartedFlag = true;
			startAt = new Date();
			defaultRocketConsumer = ConsumerFactory.getConsumer(region,queue);
			defaultRocketConsumer.setConsumeThreadMin(concurrency);
			defaultRocketConsumer.setConsumeThreadMax(concurrency);
			defaultRocketConsumer.registerMessageListener((List<MessageExt> msgs, ConsumeConcurrentlyContext context) ->{
					// One acker per batch collects the outcome of every message, and its status
					// decides the result for the whole batch.
					RocketAcker acker = new RocketAcker();				
					for (MessageExt msg : msgs) {
						handleDelivery(msg, acker);
					}
					return getConsumerStatus(acker.getAckStatus());
				});
			defaultRocketConsumer.start();
		} catch (MQClientException e) {
			ExceptionLogger.log("Can't init consumer for queue " + queue, e);
	        throw new KDException(e, BosErrorCode.mqException ,"Can't init consumer for queue " + queue);
		}
	}

	
	/**
	 * handle Delivery
	 * @param msg
	 * @param acker
	 */
	private void handleDelivery(MessageExt msg, RocketAcker acker) {
		String messageId = msg.getMsgId();		
		// Any delivery after the first, with a reconsume count above zero, is flagged to
		// ConsumerManager as a redelivery.
		boolean isReconsume = msg.getReconsumeTimes() > 0;
		ConsumerManager.innerHandleDelivery(acker, this.mc, this.region, this.queue,messageId,isReconsume,msg.getBody());	
	}

	/**
	 * 返回消费状态
	 */
	private ConsumeConcurrentlyStatus getConsumerStatus(Integer status){
		// With autoAck the batch always counts as consumed. Otherwise status 2 asks RocketMQ to
		// redeliver the batch later, and any other value counts as success.
		if(autoAck) return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		switch (status) {
		case 2:
			return ConsumeConcurrentlyStatus.RECONSUME_LATER;
		default:
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;			
		}
	}

	
	@Override
	public void $$stop() {
		try {
			isStartedFlag = false;
			// The flag is cleared first, and any exception from shutdown is only logged, so
			// stopping never fails the caller.
			defaultRocketConsumer.shutdown();
		} catch (Exception e) {
			ExceptionLogger.log("error when stop mqchannel" + queue, e);
		}
	}


	@Override
	public boolean isStarted() {
		return isStartedFlag;
	}
}
