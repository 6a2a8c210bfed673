/*
 * Wraps payloads in Message envelopes and publishes them as persistent messages to a RabbitMQ
 * queue through the default exchange. Every publish path ends in publish0, which checks the queue
 * may still be published to, attaches a fresh inner id, send time and RequestContext, and for
 * database-transactional publishing records an xid under the route key and reports a database
 * rollback to TranscationSupport. The three _Trans hooks wrap the channel's txSelect, txCommit and
 * txRollback, turning IOException into KDException. With channel reuse enabled, messages go
 * through the region's shared channel and close leaves that channel open.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.mq.support.TranscationSupport;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.topology.TopologyTagInject;

public class RabbitPublisher extends PublisherSupport {

	private static Log logger = LogFactory.getLog(RabbitPublisher.class);
	private static final String RABBIT_TRACE_NAME = "RabbitPublisher";

	private Channel channel;
	private String queueName;
	private String region;

	public RabbitPublisher(Channel channel, String queueName, boolean transactional, String region) {
		super(transactional);
		this.channel = channel;
		this.queueName = queueName;
		this.region = region;
	}

	@Override
	protected void _beginTrans() {
		try {
			channel.txSelect();
		} catch (IOException e) {
			throw new KDException(BosErrorCode.rabbitmqException, "can't begin transaction", e);
		}
	}

	@Override
	protected void _commitTrans() {
		try {
			channel.txCommit();
		} catch (IOException e) {
			throw new KDException(BosErrorCode.rabbitmqException, "can't commit transaction", e);
		}
	}

	@Override
	protected void _rollbackTrans() {
		try {
			channel.txRollback();
		} catch (IOException e) {
			throw new KDException(BosErrorCode.rabbitmqException, "can't rollback transaction", e);
		}
	}

	@Override
	public void publish(byte[] message) {
		publish0(message);
	}

	@Override
	public void publish(String message) {
		// The cast picks publish0(Object); the string becomes the Message body as is.
		publish0((Object) message);
	}

	@Override
	public void publish(Object message) {
		publish0(message);
	}

	@Override
	public void publishInDbTranscation(Object message) {
		publishInDbTranscation(null, message);
	}

	@Override
	public void publishInDbTranscation(String routKey, Object message) {
		// A route key recorded by the current database transaction overrides the given one; if
		// both are null, publish0 throws.
		String writtenRouteKey = TX.getWrittenRouteKey();
		publish0(message, null, true, (writtenRouteKey == null) ? routKey : writtenRouteKey);
	}

	private void publish0(Object message) {
		publish0(message, null, false, null);
	}

	/**
	 * All callers here pass a null consumeSynchronizeTag. The queue check runs before any span or
	 * encoding work.
	 */
	private void publish0(Object body, String consumeSynchronizeTag, boolean indbtrans, String routeKey) {
		if(!isCanPublishMessage(queueName)) {
			throw new KDException(BosErrorCode.rabbitmqException, new Object[] { "The current node has been discarded due to grayscale completion,queue name is " + queueName });
		}
		try (TraceSpan span = Tracer.create(RABBIT_TRACE_NAME, "publish0", true);) {
			span.addTag("queueName", queueName);

			// tag the span with the broker address for topology
			Connection connection = channel.getConnection();
			TopologyTagInject.setCompentTag(span.getInnerSpan(), connection.getAddress() + ":" + connection.getPort(),
					"RabbitMQ", "mq");
			String standardQueue = PublisherSupport.getStandardQueue(queueName);
			Message message = toMessage(body);
			message.setConsumeSynchronizeTag(consumeSynchronizeTag);
			if (indbtrans) {
				if (routeKey == null)
					throw new KDException(BosErrorCode.sQLConnection, new Object[] { "routKey can not be null" });
				// The consumer's isTransactionSubmit looks for this xid under routeKey before
				// consuming, and discards the message once xidRollBack has marked it rolled back.
				String xid = String.valueOf(IDService.get().genLongId());

				TranscationSupport.instance().insert(routeKey, xid);

				message.setTranscationTag(xid);
				message.setRouteKey(routeKey);

				TX.addCommitListener(new CommitListener() {
					@Override
					public void onRollbacked() {
						// remove transcation if roll back
						TranscationSupport.instance().xidRollBack(xid);
					}
				});
			}
			byte[] bytes = MessageSerde.get().encode(message);

			// With the default, the limit is 10485760 + 21 = 10485781 bytes; a larger message
			// throws only when mq.message.overload.throw is true, otherwise it is logged and still
			// published.
			int limit = Integer.parseInt(System.getProperty("mq.message.payload", "10485760")) + 21;// 10M,
			if (bytes.length > limit) {
				if (Boolean.getBoolean("mq.message.overload.throw")) {
					throw new KDException(BosErrorCode.mqException,
							new Object[] {
									String.format("message body overload,limit %s bytes,actual %s bytes  ,queue %s",
											limit, bytes.length, queueName) });
				} else {
					logger.error("publish0 overload", new KDException(BosErrorCode.mqException,
							new Object[] { String.format(
									"message body overload,limit %s bytes,actual %s bytes ,queue %s", limit,
									bytes.length, queueName) }));
				}
			}

			AMQP.BasicProperties p;
			AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties().builder();
			// Delivery mode 2 makes the message persistent.
			builder.deliveryMode(2);
			p = builder.build();
			// The empty exchange name is the AMQP default exchange, which routes to the queue
			// named by the routing key, here the standard queue name. With reuse on, the region's
			// shared channel is fetched on each publish instead of using this.channel.
			if (Config.reusePublisherChannel()) {
				PublisherChannels.getChannel(region).basicPublish("", standardQueue, p, bytes);
			} else {
				channel.basicPublish("", standardQueue, p, bytes);
			}
		} catch (IOException e) {
			logger.error("publish0 error", e);
			throw new KDException(e, BosErrorCode.rabbitmqException, new Object[] { "can't publish" });
		}
	}

	/**
	 * The new inner id is what the consumer counts redeliveries by, and the RequestContext is
	 * required there, since a message without one is discarded.
	 */
	private Message toMessage(Object body) {// convert object to message when publish
		Message message = new Message();
		message.setBody(body);
		RequestContext rc = RequestContextCreator.createForMQ();

		message.setRequestContext(rc);
		message.setInnerId(IDService.get().genLongId());
		message.setMessageTime();
		return message;
	}

	/**
	 * Close errors are logged, not thrown.
	 */
	public void close() {
		try {
			// the shared channel of the region stays open for its other publishers
			if (Config.reusePublisherChannel() && channel == PublisherChannels.getChannel(region)) {
				return;
			}
			channel.close();
		} catch (Exception e) {
			logger.error(e);
		}
	}

}
