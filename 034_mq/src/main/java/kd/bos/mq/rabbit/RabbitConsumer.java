/*
 * Consumes RabbitMQ deliveries for one queue and hands each decoded message to a MessageConsumer.
 * start declares the queue, sets the prefetch to the concurrency and registers this object.
 * handleDelivery then runs each delivery either on the client's calling thread or on a shared
 * pool. Each delivery passes through decoding, a per-message redelivery cap, restoring the
 * sender's RequestContext, a pause and tenant gate, an optional dead-letter diversion and, for
 * database-transactional messages, a check on the sender's xid before onMessage runs. A
 * RabbitAcker created per delivery records whether the message was acked, discarded or denied, and
 * later steps check it before settling the message themselves.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.dlx.DLXConfig;
import kd.bos.mq.dlx.DLXMesPubFactory;
import kd.bos.mq.dlx.DLXStrategy;
import kd.bos.mq.dlx.MessageRecord;
import kd.bos.mq.stat.ConsumerStats;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.TimeCacheMap;
import kd.bos.mq.support.TranscationSupport;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.util.TraceIdUtil;

public class RabbitConsumer extends DefaultConsumer implements Consumer {

	private static Counter noRequestContextCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.noRequestContextCounter");

	private static Counter decodeMessageErrorCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.decodeMessageErrorCounter");

	private static Counter handlerMessagerErrorCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.handlerOnMessagerErrorCounter");

	private static Counter handlerMessagerTranscationRollBackCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRollBackCounter");

	private static Counter handlerMessagerTranscationRepeateCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRepeateCounter");

	private static Counter handlerMessagerRepeateCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.handlerMessagerRepeateCounter");

	private static Counter consumerounter = MetricSystem.counter("kd.metrics.mq.consumer.Counter");

	private static Counter activeCounter = MetricSystem.counter("kd.metrics.mq.consumer.activeConsumers");

	/**
	 * Upper bound of the shared pool, read once at class load; a non-numeric value makes
	 * Integer.parseInt fail during class initialisation.
	 */
	private static String maxPoolCount = System.getProperty("mq.consumer.maxpoolsize", "32");

	// 用于并行消费投递的消息（未禁用并行消费时）
	private static ThreadPool pool = ThreadPools.newCachedThreadPool("RabbitMqAsyncConsumer", 5,
			Integer.parseInt(maxPoolCount));

	private Channel channel;

	private String queue;
	private boolean autoAck;
	private int concurrency;
	private int maxQueueLength;
	private MessageConsumer mc;

	private String region;
	private volatile boolean isStartedFlag;
	/**
	 * Per-message delivery counters keyed by inner id; an entry is removed whenever a delivery
	 * ends without a deny, so only messages that keep being requeued accumulate counts.
	 */
	private TimeCacheMap<AtomicInteger> messageRepeatTimes = new TimeCacheMap<AtomicInteger>(300);
	private Date startAt;

	/**
	 * The same channel goes to DefaultConsumer and to the local field; setChannel replaces only
	 * the field, which start, stop and the ackers use.
	 */
	public RabbitConsumer(String region, String queue, boolean autoAck, int concurrency, MessageConsumer mc,
			int maxQueueLength, Channel chanel) {
		super(chanel);
		this.channel = chanel;
		this.region = region;
		this.queue = queue;
		this.autoAck = autoAck;
		this.concurrency = concurrency;
		this.mc = mc;
		this.maxQueueLength = maxQueueLength;
		consumerounter.inc();
	}

	/**
	 * Returns true when the monitor has paused this instance, or when tenantCode matches one
	 * configured entry ignoring case; the property is re-read on every call. For example "a,B;c"
	 * splits into a, B and c, so tenant "b" is forbidden.
	 */
	private static boolean isforbiddenTenantCode(String tenantCode) {
		if (Instance.isPausedServiceByMonitor())
			return true;

		// 配置 "mq.consume.forbidden.tenantcodes"：以逗号或分号分隔的租户编码
		String fbStr = System.getProperty("mq.consume.forbidden.tenantcodes");
		if (fbStr == null)
			return false;
		String[] fbTenantCodes = fbStr.split(",|;");
		if (fbTenantCodes == null)
			return false;
		for (String fbcode : fbTenantCodes) {
			if (tenantCode.equalsIgnoreCase(fbcode))
				return true;
		}
		return false;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel chanel) {
		this.channel = chanel;
	}

	@Override
	public void setConcurrency(int concurrency) {
		this.concurrency = concurrency;

	}

	public String getRegion() {
		return region;
	}

	public String getQueueName() {
		return queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	public boolean isAutoAck() {
		return this.autoAck;
	}

	public int getConcurrency() {
		return concurrency;
	}

	public int getMaxQueueLength() {
		return maxQueueLength;
	}

	public MessageConsumer getMessageConsumer() {
		return mc;
	}

	/**
	 * The queue is declared before subscribing. With autoAck false, basicQos caps the
	 * unacknowledged deliveries on the channel at concurrency, which also bounds how many pool
	 * tasks this consumer can have in flight.
	 */
	public void start() {
		isStartedFlag = true;
		this.startAt = new Date();
		QueueManager.declareIfNeed(channel, region, queue, maxQueueLength);
		try {
			channel.basicQos(this.concurrency);
			channel.basicConsume(this.queue, this.autoAck, this);
		} catch (IOException e) {
			ExceptionLogger.log("Can't init consumer for queue " + this.queue, e);
			throw new KDException(e, BosErrorCode.mqException,
					new Object[] { "Can't init consumer for queue " + this.queue });
		}
	}

	/**
	 * The flag is cleared before closing, so a close failure, which is only logged, still leaves
	 * the consumer reported as stopped.
	 */
	@Override
	public void $$stop() {
		try {
			this.isStartedFlag = false;
			channel.close();
		} catch (Exception e) {
			ExceptionLogger.log("error when stop mqchannel" + this.queue, e);
		}
	}

	@Override
	public boolean isStarted() {
		return this.isStartedFlag;
	}

	@Override
	public Date getStartAt() {
		return this.startAt;
	}

	/**
	 * With parallel consumption the delivery is queued to the shared pool and this returns at
	 * once, so a slow onMessage does not hold the client's dispatch thread; with it disabled, this
	 * consumer's deliveries run one after another on that thread.
	 */
	@Override
	public void handleDelivery(String consumerTag, final Envelope envelope, final AMQP.BasicProperties properties,
			final byte[] body) throws IOException {

		if (Config.disableParallelConsume()) {
			this.innerHandleDelivery(consumerTag, envelope, properties, body);
		} else {
			pool.execute(() -> {
				innerHandleDelivery(consumerTag, envelope, properties, body);
			});
		}
	}

	/**
	 * The delivery tag, as a string, is the messageId used for acking and logging. Stages run in
	 * order: decode, redelivery cap, then _handleDelivery; anything thrown from the last stage is
	 * turned into a deny or discard here unless the acker already settled the message.
	 */
	private void innerHandleDelivery(String consumerTag, final Envelope envelope, final AMQP.BasicProperties properties,
			final byte[] body) {

		final RabbitAcker acker = new RabbitAcker(channel, autoAck);
		String messageId = String.valueOf(envelope.getDeliveryTag());
		Message message;

		try {
			message = toMessage(body);
		} catch (Exception e) {
			acker.discard(messageId);
			decodeMessageErrorCounter.inc();
			ExceptionLogger.log("MQError:toMessage exception, auto discard, messageId=" + messageId + ",queue:" + queue,
					e);
			return;
		}

		// An inner id of 0 bypasses the cap, so such messages are never counted.
		long messageInnerId = message.getInnerId();
		// discard a message once it has been delivered more than 100 times
		if (messageInnerId != 0) {
			AtomicInteger ai = messageRepeatTimes.get(messageInnerId);
			if (ai == null) {
				ai = new AtomicInteger(0);
				messageRepeatTimes.put(messageInnerId, ai);
			}
			// getAndIncrement returns the count before this delivery: deliveries 1 to 101 see 0 to
			// 100 and go on, the 102nd sees 101 and is discarded, and its counter is dropped.
			if (ai.getAndIncrement() > 100) {
				acker.discard(messageId);
				this.messageRepeatTimes.remove(messageInnerId);
				handlerMessagerRepeateCounter.inc();
				ExceptionLogger.log("MQError:Repeat send message too many times, auto discard, messageId=" + messageId
						+ ",queue=" + queue);
				return;
			}
		}

		try {
			_handleDelivery(consumerTag, envelope, messageId, message, acker);
		} catch (Exception | Error t) {
			// The handler failed without settling the message. Past 30 tries, counted by
			// TranscationSupport under the inner id, it is discarded; otherwise the thread parks
			// per applyWait, for example 3 seconds when tryTimes is 3, and then denies.
			if (!acker.hasDone()) {
				int tryTimes = TranscationSupport.instance().tryTimes(String.valueOf(message.getInnerId()));

				if (tryTimes > 30) {
					acker.discard(messageId);
					ExceptionLogger
							.log("MQError:handleDelivery uncatched exception,try times >30, auto discard, messageId="
									+ messageId, t);
					return;
				}
				applyWait(tryTimes); // 等待后重新投递
				acker.deny(messageId);
				ExceptionLogger.log("MQError:handleDelivery uncatched exception , auto deny, messageId=" + messageId,
						t);
				return;
			}
			ExceptionLogger.log("MQError:handleDelivery uncatched exception, messageId=" + messageId, t);
		} finally {
			// Counters survive only denied deliveries; acked or discarded messages drop their
			// entry, including after the early returns inside the try.
			if (!acker.isDenied()) {
				this.messageRepeatTimes.remove(messageInnerId); //重复投递的队列中删除掉
			}
		}
	}

	/**
	 * Without a RequestContext the message is discarded; on a paused instance or forbidden tenant
	 * it is denied after a one-second park; if DLXConfig says so, the dead-letter publisher
	 * receives it together with the acker and this returns. Otherwise the transaction check may
	 * settle it, and only when it passes does onMessage run.
	 */
	public void _handleDelivery(String consumerTag, final Envelope envelope, String messageId,
			final Message message, final RabbitAcker acker) {
		boolean traced = createTraceAndRequestContext(message);

		if (!traced) {
			acker.discard(messageId);
			ExceptionLogger.log("MQError:message has`t requestContext, auto discard, messageId=" + messageId);
			noRequestContextCounter.inc();
			return;
		}

		// RequestContext.get reads the context that createTraceAndRequestContext has just restored
		// on this thread.
		RequestContext rc = RequestContext.get();
		if (isforbiddenTenantCode(rc.getTenantCode())) {// paused instance or forbidden tenant
			LockSupport.parkNanos(1_000_000_000);// 1S sleep then deny it.
			// A paused delivery does not count toward the redelivery cap.
			AtomicInteger repeatTimes = messageRepeatTimes.get(message.getInnerId());
			if (repeatTimes != null) {
				repeatTimes.decrementAndGet();
			}
			acker.deny(messageId);
			return;
		}
		// Evaluated against the RequestContext carried in the message; once diverted, settling the
		// delivery is left to the dead-letter publisher through the acker it receives.
		boolean isSendDLX = DLXConfig.isSendDLX(message.getRequestContext());
		if (isSendDLX) {
			message.setDLXMessage(true);
			DLXMesPubFactory.getDLXMessagePublisher().sendMessage(region, queue, message, messageId,acker);
			return;
		}
		boolean existXid = isTransactionSubmit(messageId, message, acker);

		if (!existXid)
			// 消息勾销,要么还没有被接受;要么已经回滚.
			return;

		doTraceAndConsume(envelope, messageId, message, acker);
		
		// 处理死信消息成功,把数据库记录置为成功
		if(message.isDLXMessage() && DLXConfig.getDLXStrategy() == DLXStrategy.DEFAULT){
			MessageRecord.update(2,message.getInnerId());
		}
	}

	/**
	 * Returns true when the message may be consumed: it has no transaction tag, autoAck is on, or
	 * the xid is found and not yet consumed for this route. Otherwise it settles the message
	 * itself and returns false: discard on rollback, on a repeat consumption, after more than 30
	 * tries or past the wait time; deny after a backoff while the xid may still appear.
	 */
	private boolean isTransactionSubmit(String messageId, final Message message, final RabbitAcker acker) {
		String xid = message.getTranscationTag();
		if (xid != null && !autoAck) {
			// Checks at most four times: loop becomes 0, 1, 2, then 3 and breaks, with waits of 0,
			// 0.1 s and 2 s between checks, about 2.1 s in all.
			int loop = -1, max = 3;
			boolean existXid;
			do {
				if (TranscationSupport.instance().isRollBack(xid)) {
					acker.discard(messageId);
					handlerMessagerTranscationRollBackCounter.inc();
					return false;
				}
				existXid = TranscationSupport.instance().existXid(message.getRouteKey(),xid);
				if (max == ++loop) {
					break;
				}
				applyWait(loop);
			} while (!existXid);

			if (!existXid) {
				int tryTimes = TranscationSupport.instance().tryTimes(xid);
				// tryTimes is counted per xid; the timeout is measured from the message's own send
				// time.
				if (tryTimes > 30 || isMessageTimeout(message)) {
					acker.discard(messageId);
					handlerMessagerTranscationRollBackCounter.inc();
				} else {
					applyWait(tryTimes); // 等待后重新投递
					acker.deny(messageId);
				}
				return false;
			} else {
				String messageRouteKey = message.getRouteKey();
				String consumeRouteKey = mc.getRouteKey();
				// A consumer without its own route key records consumption under the message's
				// route key.
				if (consumeRouteKey == null) {
					consumeRouteKey = messageRouteKey;
				}
				// An xid already consumed on this route marks a duplicate delivery, discarded
				// without running onMessage.
				if (TranscationSupport.instance().existConsumedId(consumeRouteKey, xid)) {
					acker.discard(messageId);
					handlerMessagerTranscationRepeateCounter.inc();
					return false;
				}

				final String _consumeRouteKey = consumeRouteKey;
				// Registered on the acker instead of run now, so marking the xid consumed and
				// deleting it are tied to the acker's acknowledgement rather than happening before
				// onMessage; failures inside are only logged.
				acker.setAckedCallBack(() -> {
					try {
						TranscationSupport.instance().insertConsumed(_consumeRouteKey, xid);
						TranscationSupport.instance().deleteXid(messageRouteKey, xid);
					} catch (Exception e) {
						ExceptionLogger.log("mq TranscationSupport error of acktion" + messageId, e);
					}
				});
			}
		}
		return true;
	}

	/**
	 * Runs onMessage inside a trace span and keeps the active counters balanced through finally. A
	 * return without settling is acked; an exception before settling discards the message, not
	 * requeues it; one after settling is only logged. An Error is not caught here and reaches
	 * innerHandleDelivery.
	 */
	private void doTraceAndConsume(final Envelope envelope, final String messageId, final Message message,
			final RabbitAcker acker) {
		try (TraceSpan span = Tracer.create("MQConsumer", "onMessage", true);) {
			span.addTag("messageId", messageId);
			span.addTag("resent", Boolean.toString(envelope.isRedeliver()));
			span.addTag("queue", queue);
			span.addTag("region", region);
			try {
				activeCounter.inc();
				ConsumerStats.incrementActiveCount(queue, messageId);
				mc.onMessage(message.getBody(), messageId, envelope.isRedeliver(), acker);
				if (!acker.hasDone())
					acker.ack(messageId);// ack if the consumer did not ack or discard itself
			} catch (Exception t) {
				if (!acker.hasDone()) {
					handlerMessagerErrorCounter.inc();
					ExceptionLogger
							.log("MQError:onMessage uncatched exception, auto discard, messageId=" + messageId, t);
					acker.discard(messageId);
				} else {
					ExceptionLogger.log("MQError:onMessage uncatched exception, messageId=" + messageId, t);
				}
			} finally {
				activeCounter.dec();
				ConsumerStats.decrementActiveCount(queue, messageId);
			}
		}
	}

	private boolean isMessageTimeout(Message message) {
		// 超过配置的等待时间（秒）后不再等待事务提交
		long needtime = Integer.parseInt(System.getProperty("mq.trasncation.message.waittime", "300")) * 1000L;
		return System.currentTimeMillis() - message.getMessageTime() > needtime;
	}

	/**
	 * Returns false only when the message carries no context. Every delivery, redeliveries
	 * included, gets a fresh trace id set on the carried context before it is restored.
	 */
	private boolean createTraceAndRequestContext(Message message) {
		// Create traceId for this message
		RequestContext rc = message.getRequestContext();
		if (rc == null) {
			return false;
		}
		String traceId = TraceIdUtil.createTraceIdString();
		rc.setTraceId(traceId);
		RequestContextCreator.restoreForMQ(rc);// transparent transmission RequestContext for MQ
		return true;
	}

	/**
	 * Backoff that parks the current thread: below 1 no wait, 1 gives 100 ms, n of 2 or more gives
	 * n seconds, for example 5 gives 5 s.
	 */
	private void applyWait(int tryTimes) {
		if (tryTimes < 1)
			return;
		if (tryTimes == 1) {
			LockSupport.parkNanos(100_000_000);
		} else
			LockSupport.parkNanos(1_000_000_000L * tryTimes);
	}

	private Message toMessage(byte[] body) {
		return MessageSerde.get().decode(body);
	}

	/**
	 * Callback set on the acker by isTransactionSubmit to record a transactional message as
	 * consumed.
	 */
	@FunctionalInterface
	public interface AckedCallBack {
		void call();
	}
}
