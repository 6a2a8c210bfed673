/*
 * Sends messages for one queue to a RocketMQ topic, optionally tied to the current database
 * transaction. Every publish overload ends in publish0. publish0 refuses to send once the queue
 * has been discarded after grayscale completion. Otherwise it wraps the body in a Message with the
 * current request context and a random inner id, serializes it with MessageSerde, and sends it
 * inside a trace span. In the transactional path a transaction id is recorded for the route key
 * and marked rolled back if the transaction rolls back, but the message itself is sent at once.
 * The begin, commit and rollback hooks do nothing.
 */
package kd.bos.mq.rocket;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.mq.support.TranscationSupport;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.topology.TopologyTagInject;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MQProducer;

public class RocketPublisher extends PublisherSupport {

    private static Log logger = LogFactory.getLog(RocketPublisher.class);

    /**
     *  RocketMQ链路追踪自定义compname 
     */
    private static final String ROCKET_TRACE_NAME = "RocketPublisher";

    /**
     * Must be a DefaultMQProducer at runtime, since publish0 casts it to read the name server
     * address; any other type fails the send.
     */
    private MQProducer producer;
    private String queueName;
    private String region;
    private String vhost;

    public RocketPublisher(MQProducer producer, String queueName, String region, String vhost) {
        super(false);
        this.producer = producer;
        this.queueName = queueName;
        this.region = region;
        this.vhost = vhost;
    }

    @Override
    protected void _beginTrans() {
        // PASS 
    }

    @Override
    protected void _commitTrans() {
        // PASS 
    }

    @Override
    protected void _rollbackTrans() {
        // PASS 
    }

    @Override
    public void publish(byte[] message) {
        this.publish0((Object) message);
    }

    @Override
    public void publish(String message) {
        this.publish0((Object) message);
    }

    @Override
    public void publish(Object message) {
        this.publish0(message);
    }

    @Override
    public void publishInDbTranscation(Object message) {
        publishInDbTranscation(queueName, message);
    }

    @Override
    public void publishInDbTranscation(String routKey, Object message) {
        // A route key already written in the current transaction wins over the caller's, so the
        // xid is recorded under the key the transaction really used.
        String writtenRouteKey = TX.getWrittenRouteKey();
        this.publish0(message, null, true, (writtenRouteKey == null ? routKey : writtenRouteKey));
    }

    private void publish0(Object message) {
        publish0(message, null, false, queueName);
    }
    
    private void publish0(final Object body, String consumeSynchronizeTag, boolean indbtrans, final String routeKey) {
        // Runs before the try block, so a discarded node gets this exception directly rather than
        // the wrapped "can't send" one.
        if (!PublisherSupport.isCanPublishMessage(queueName)) {
            throw new KDException(BosErrorCode.rocketmqException,
                    "The current node has been discarded due to grayscale completion,queue name is " + queueName);
        }

        try {
		    //创建链路
            try (TraceSpan span = Tracer.create(ROCKET_TRACE_NAME, "publish0", true)) {
                span.addTag("queueName", queueName);
                DefaultMQProducer tempProducer = (DefaultMQProducer) producer;
                TopologyTagInject.setCompentTag(span.getInnerSpan(), tempProducer.getNamesrvAddr(), "RocketMQ", "mq");
    		    final Message message = toMessage(body);
                // Every caller in this class passes null here.
                message.setConsumeSynchronizeTag(consumeSynchronizeTag);
    			
    			if (indbtrans) {
    				// Reached only when both the transaction's written key and the caller's key
    				// are null.
    				if (routeKey == null) throw new KDException(BosErrorCode.sQLConnection, "routKey can not be null");
    				
    				// Characters 1 to 25 of a 36-character UUID, giving a 25-character id; the
    				// same id is stored against the route key and set on the message, linking the
    				// two.
    				final String xid = UUID.randomUUID().toString().substring(1, 26);
    				TranscationSupport.instance().insert(routeKey, xid);
    				
    				message.setTranscationTag(xid);
    				message.setRouteKey(routeKey);
    				
    				// Only rollback is handled; a commit leaves the recorded xid as inserted.
    				TX.addCommitListener(new CommitListener() {
    					@Override
    					public void onRollbacked() {
    						TranscationSupport.instance().xidRollBack(xid);
    					}
    				});
    			}
    
    			byte[] bytes = MessageSerde.get().encode(message);
    			// The topic comes from the standard form of the queue name, while the grayscale
    			// check and trace tag use queueName as given; "*" is the message tag.
    			String groupAndTopicName = ProducerFactory.getTopicAndGroupName(vhost, PublisherSupport.getStandardQueue(queueName));
    			final org.apache.rocketmq.common.message.Message rocketMessage = new org.apache.rocketmq.common.message.Message(groupAndTopicName, "*", bytes);
    			producer.send(rocketMessage);
            }
		} catch (Exception e) {
			// Every failure, including the KDException for a null route key, is logged and
			// rethrown as a rocketmqException KDException carrying the cause's message.
			logger.error(e);
			throw new KDException(e, BosErrorCode.rocketmqException, "can't send,the reason is "+e.getMessage());
		}
    }   
    
    private Message toMessage(Object body) {
    	Message message = new Message();
        message.setBody(body);
    
		// The context is captured from the publishing thread at send time.
		RequestContext rc = RequestContextCreator.createForMQ();
		message.setRequestContext(rc);
		// A random long, so uniqueness across messages is not enforced.
		message.setInnerId(RandomUtils.nextLong());
		return message;
    }


    @Override
    public void close() {
        // Shuts down the producer passed in the constructor; publishing afterwards fails in send
        // and surfaces as KDException.
        producer.shutdown();
    }

}
