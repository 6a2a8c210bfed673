/*
 * Decodes each delivered queue message and passes it to a MessageConsumer, and on every failure
 * path decides through the MessageCommonAcker whether the message is discarded or denied.
 * innerHandleDelivery decodes the body and caps redeliveries per inner id. _handleDelivery then
 * restores the request context, holds back paused tenants, hands dead-letter messages to their
 * publisher and checks the transaction tag. doTraceAndConsume runs the consumer and acks if the
 * consumer did not. messageRepeatTimes is shared by all threads, and applyWait parks the calling
 * thread between retries.
 */
package kd.bos.mq.support;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.instance.Instance;
import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.dlx.DLXConfig;
import kd.bos.mq.dlx.DLXMesPubFactory;
import kd.bos.mq.dlx.MessageRecord;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.stat.ConsumerStats;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 消费者管理
 */
public class ConsumerManager {

	private static final Counter noRequestContextCounter = MetricSystem.counter("kd.metrics.mq.consumer.noRequestContextCounter");
	private static final Counter decodeMessageErrorCounter = MetricSystem.counter("kd.metrics.mq.consumer.decodeMessageErrorCounter");
	private static final Counter handlerMessagerErrorCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.handlerOnMessagerErrorCounter");

	private static final Counter handlerMessagerTranscationRollBackCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRollBackCounter");

	private static final Counter handlerMessagerTranscationRepeateCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRepeateCounter");

	private static final Counter handlerMessagerRepeateCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.handlerMessagerRepeateCounter");

	private static final Counter consumerounter = MetricSystem.counter("kd.metrics.mq.consumer.Counter");
	private static final Counter activeCounter = MetricSystem.counter("kd.metrics.mq.consumer.activeConsumers");

	/**
	 * Arrival count per message inner id, shared by all deliveries; an entry is removed when the
	 * message is discarded for repeating or when a delivery ends without a deny.
	 */
	private static TimeCacheMap<AtomicInteger> messageRepeatTimes = new TimeCacheMap<>(300);

	public static Counter getConsumerounter() {
		return consumerounter;
	}
	public static void innerHandleDelivery(MessageCommonAcker acker,MessageConsumer mc, String region, String queue, String messageId, boolean isRetry, byte[] body) {
		Message message;
		try {
			message = toMessage(body);
		} catch (Exception e) {
			acker.discard(messageId);
			decodeMessageErrorCounter.inc();
			ExceptionLogger
                    .log("MQError:toMessage exception, auto discard, queue=" + queue + ",messageId=" + messageId, e);
			return;
		}
		long messageInnerId = message.getInnerId();
		// Inner id 0 turns off repeat counting for that message.
		if (messageInnerId != 0){
			AtomicInteger repeatTimes = messageRepeatTimes.get(messageInnerId);
			if (repeatTimes == null){
				repeatTimes = new AtomicInteger(0);
				messageRepeatTimes.put(messageInnerId,repeatTimes);
			}
			// getAndIncrement returns the count before this arrival, so arrivals 1 to 101 pass and
			// the 102nd is discarded, since 101 > 100.
			if (repeatTimes.getAndIncrement() > 100 ){
				acker.discard(messageId);
				messageRepeatTimes.remove(messageInnerId);
				handlerMessagerRepeateCounter.inc();
				ExceptionLogger.log("MQError:Repeat send message too many times, auto discard, messageId=" + messageId+",queue="+queue);
				return;
			}
		}
		try {
			ThreadLifeCycleManager.start();
			_handleDelivery(mc, isRetry, region, queue, messageId, message, acker);
		} catch (Exception t) {
			// Only a delivery the acker has not settled is handled here, using the retry count for
			// the inner id: above 30 it is discarded, otherwise the thread waits (for example 5
			// tries park 5 s) and then denies.
			if (!acker.hasDone()) {
				int tryTimes = TranscationSupport.instance().tryTimes(String.valueOf(message.getInnerId()));
				if (tryTimes > 30) {
					acker.discard(messageId);
					ExceptionLogger.log(
							"MQError:handleDelivery uncatched exception,try times >30, auto discard, messageId="
									+ messageId,
							t);
				} else {
					applyWait(tryTimes);
					acker.deny(messageId);
					ExceptionLogger.log("MQError:handleDelivery uncatched exception , auto deny, messageId=" + messageId,
							t);
				}
			} else {
				ExceptionLogger.log("MQError:handleDelivery uncatched exception, messageId=" + messageId, t);
			}
		} finally {
			// A denied message will come back, so its repeat count is kept; any other outcome
			// finishes the message and drops its count.
			ThreadLifeCycleManager.end();
			if (!acker.isDenied()){
				messageRepeatTimes.remove(messageInnerId);
			}
		}
	}

	private static void _handleDelivery(MessageConsumer mc, boolean isRetry, String region, String queue,
			String messageId, Message message, MessageCommonAcker acker) {
		// A message without a request context cannot be run for any tenant, so it is discarded.
		boolean traced = createTraceAndRequestContext(message);
		if (!traced) {
			acker.discard(messageId);
			ExceptionLogger.log("MQError:message has`t requestContext, auto discard, messageId=" + messageId);
			noRequestContextCounter.inc();
			return;
		}
		RequestContext rc = RequestContext.get();
		// 暂停指定租户消息消费
		if (isforbiddenTenantCode(rc.getTenantCode())) {
			// Parking one second before the deny keeps a paused tenant's messages from cycling
			// back at full speed.
			LockSupport.parkNanos(1000000000L);
			// A paused delivery does not count toward the redelivery cap.
			AtomicInteger repeatTimes = messageRepeatTimes.get(message.getInnerId());
			if (repeatTimes != null) {
				repeatTimes.decrementAndGet();
			}
			acker.deny(messageId);
			return;
		}
		// The dead-letter publisher receives the acker and settles the message itself, so
		// consumption stops here.
		if (DLXConfig.isSendDLX(message.getRequestContext())) {
			message.setDLXMessage(true);
			DLXMesPubFactory.getDLXMessagePublisher().sendMessage(region, queue, message, messageId, acker);
			return;
		}
		if (!isTransactionSubmit(mc, messageId, message, acker)) {
			return;
		}
		// The active count is raised only for messages that passed every check above.
		ConsumerStats.incrementActiveCount(queue,messageId);
		doTraceAndConsume(mc, isRetry, messageId, message, acker);
		ConsumerStats.decrementActiveCount(queue,messageId);
		if (message.isDLXMessage()) {
			MessageRecord.update(2, message.getInnerId());
		}
	}

	/**
	 * Returns true when the instance is paused by the monitor, or when the tenant code matches,
	 * ignoring case, an entry of the system property split on ',' or ';'. For example, "T1;t2"
	 * blocks tenant "T2".
	 */
	private static boolean isforbiddenTenantCode(String tenantCode) {
		if (Instance.isPausedServiceByMonitor()) {
			return true;
		}
		String fbStr = System.getProperty("mq.consume.forbidden.tenantcodes");
		if (fbStr == null) {
			return false;
		}
		String[] fbTenantCodes = fbStr.split(",|;");
		if (fbTenantCodes == null) {
			return false;
		}

		for (String fbcode : fbTenantCodes ) {
			if (tenantCode.equalsIgnoreCase(fbcode)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true when the message carries no transaction tag, or when the tag's transaction
	 * exists and has not yet been consumed for this route key; every false return has already
	 * discarded or denied the message.
	 */
	private static boolean isTransactionSubmit(MessageConsumer mc, String messageId, Message message,
			MessageCommonAcker acker) {
		String xid = message.getTranscationTag();
		if (xid == null) {
			return true;
		}
		int loop = 0;
		int max = 3;
		boolean existXid;
		// Polls up to three times: the first check waits 100 ms even when the xid is found, the
		// second waits 2 s, and the third breaks out without waiting.
		do {
			existXid = TranscationSupport.instance().existXid(message.getRouteKey(), xid);
			if (max == ++loop) {
				break;
			}
			applyWait(loop);
		} while (!existXid);
		if (!existXid) {
			// An xid still missing after more than 30 tries is discarded and counted as a
			// rollback; below that the thread waits tryTimes seconds and denies.
			int tryTimes = TranscationSupport.instance().tryTimes(xid);
			if (tryTimes > 30) {
				acker.discard(messageId);
				handlerMessagerTranscationRollBackCounter.inc();
			} else {
				applyWait(tryTimes);
				acker.deny(messageId);
			}
			return false;
		}
		// 消息消费重复消费判断
		String messageRouteKey = message.getRouteKey();
		String consumeRouteKey = mc.getRouteKey();
		// A consumer without its own route key shares the message's route key for duplicate
		// tracking.
		if (consumeRouteKey == null) {
			consumeRouteKey = messageRouteKey;
		}
		// The xid was already consumed under this route key, so this delivery is a duplicate and
		// is discarded.
		if (TranscationSupport.instance().existConsumedId(consumeRouteKey, xid)) {
			acker.discard(messageId);
			handlerMessagerTranscationRepeateCounter.inc();
			return false;
		}
		String _consumeRouteKey = consumeRouteKey;
		// After the ack, recording the xid as consumed lets existConsumedId catch later
		// redeliveries; failures here are only logged and do not undo the ack.
		acker.setAckedCallBack(() -> {
			try {
				TranscationSupport.instance().insertConsumed(_consumeRouteKey, xid);
				TranscationSupport.instance().deleteXid(messageRouteKey, xid);
			} catch (Exception e) {
				ExceptionLogger.log("mq TranscationSupport error of acktion" + messageId, e);
			}
		});
		return true;
	}

	/**
	 * 真正的消息消费
	 */
	private static void doTraceAndConsume(MessageConsumer mc, boolean isRetry, String messageId, Message message,
			MessageCommonAcker acker) {
		try (TraceSpan span = Tracer.create("MQConsumer", "onMessage", true);) {
			span.addTag("messageId", messageId);
			span.addTag("resent", Boolean.toString(isRetry));

			try {
				activeCounter.inc();
				mc.onMessage(message.getBody(), messageId, isRetry, acker);
				// The consumer may settle the message itself; if it did not, a normal return
				// counts as success.
				if (!acker.hasDone()) {
					acker.ack(messageId);
				}
			} catch (Exception t) {
				// A consumer exception discards rather than denies, so a failing handler does not
				// receive the same message again.
				if (!acker.hasDone()) {
					acker.discard(messageId);
					handlerMessagerErrorCounter.inc();
					ExceptionLogger
							.log("MQError:onMessage uncatched exception, auto discard, messageId=" + messageId, t);
				} else {
					ExceptionLogger.log("MQError:onMessage uncatched exception, messageId=" + messageId, t);
				}
			} finally {
				activeCounter.dec();
			}
		}
	}

	/**
	 * Gives every delivery a new trace id before restoring the context onto the current thread.
	 */
	private static boolean createTraceAndRequestContext(Message message) {
		RequestContext rc = message.getRequestContext();
		if (rc==null) {
			return false;
		}
		String traceId = TraceIdUtil.createTraceIdString();
		rc.setTraceId(traceId);
		RequestContextCreator.restoreForMQ(rc);
		return true;
	}

	/**
	 * A tryTimes of 1 or less parks 100 ms; otherwise it parks tryTimes seconds, so 30 tries park
	 * 30 s.
	 */
	private static void applyWait(int tryTimes) {
		if (tryTimes <= 1) {
			LockSupport.parkNanos(100_000_000L);
		} else {
			LockSupport.parkNanos(1_000_000_000L * tryTimes);
		}
	}

	private static Message toMessage(byte[] body) {
		return MessageSerde.get().decode(body);
	}
}
