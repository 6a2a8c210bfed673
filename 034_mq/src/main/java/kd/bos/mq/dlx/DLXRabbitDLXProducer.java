/*
 * Publishes serialized messages to a RabbitMQ dead-letter queue, sending through the default
 * exchange on the connection selected by the region's DLX server key. Each send opens a
 * short-lived channel. The first send also declares the queue on a separate channel, with an
 * x-max-length argument capped at one million. If the broker rejects that declare because an
 * existing queue has no length limit, the queue is deleted and declared again with the limit.
 */
package kd.bos.mq.dlx;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.rabbitmq.RabbitmqFactory;

public class DLXRabbitDLXProducer implements DLXProducer{
    private String queueName;
    private String region;
    private AtomicBoolean declared = new AtomicBoolean();
    protected DLXRabbitDLXProducer(String region,String queueName) {
        this.region = region;
        this.queueName = queueName;
    }
    @Override
    public void send(Message message) {
        // Encoding happens outside the try block, so a serialization failure propagates as thrown
        // instead of being wrapped as a send error.
        byte[] bytes = MessageSerde.get().encode(message);
        try (Channel channel = getChannel(region)) {
            // The queue is declared at most once per producer instance; the flag is set before
            // declaring, so a failed declare is not retried by later sends, except when replacing
            // an existing queue without a length limit fails.
            if(declared.compareAndSet(false,true)) {
                // The declare uses its own channel because a broker rejection of queueDeclare
                // closes the channel it ran on. This keeps the publishing channel usable.
                Channel declareChannel = getChannel(region);
                try {
                    dlxQueueDeclare(declareChannel);
                } finally {
                    // The declare channel may already be closed by a broker error, so it is closed
                    // here only if it is still open.
                    if (declareChannel.isOpen()) {
                        declareChannel.close();
                    }
                }
            }
            AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties().builder();
            // Delivery mode 2 marks the message persistent.
            builder.deliveryMode(2);
            AMQP.BasicProperties properties = builder.build();
            // The empty exchange name is the default exchange, which routes by queue name directly
            // to queueName.
            channel.basicPublish("",queueName,properties,bytes);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.rabbitmqException, new Object[] { "send message error" });
        }
    }
    /**
     * Opens a new channel on every call, and the caller must close it. The connection comes from
     * RabbitmqFactory for the region's DLX server key.
     */
    public static Channel getChannel(String region) throws IOException {
        String serverKey = DLXConfig.getDLXServerKey(region);
        Connection con = RabbitmqFactory.getConnection(serverKey);
        return con.createChannel();
    }
    private void dlxQueueDeclare(Channel channel) {
        Map<String, Object> args = new HashMap<>(8);
        QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName("", queueName);
        // The queue definition's duration flag is passed as the durable argument of queueDeclare.
        boolean duration = queueDef.isDuration();
        try {
            int maxQueueLength = queueDef.getMaxQueueLength();
            // A limit of 0 or below, or above one million, becomes 1,000,000. For example, 5,000
            // stays 5,000 and 2,000,000 becomes 1,000,000.
            if (maxQueueLength <= 0 || maxQueueLength > 1000000) {
                maxQueueLength = 1000000;
            }
            args.put("x-max-length", Integer.valueOf(maxQueueLength));
            // The queue is declared non-exclusive and not auto-deleted.
            channel.queueDeclare(queueName, duration,
                    false, false, args);
        } catch (Exception e) {
            // Only a broker shutdown whose message mentions an inequivalent x-max-length argument
            // is handled here. If the message also says "but current is none", the old unlimited
            // queue is replaced. Any other length mismatch just returns, and the queue is kept as
            // it is.
            Throwable cause = e.getCause();
            if (cause != null && (cause instanceof ShutdownSignalException)) {
                ShutdownSignalException sse = (ShutdownSignalException)cause;
                if ((sse != null) && (sse.getMessage() != null)
                        && (sse.getMessage().indexOf("inequivalent arg 'x-max-length'") > 0)) {
                    try {
                        if (sse.getMessage().indexOf("but current is none") > 0) {
                            try (Channel fresh = getChannel(region)) {
                                fresh.queueDelete(queueName);  //删掉旧的队列，保证新建队列时是有最大长度的
                                fresh.queueDeclare(queueName, duration,
                                        false, false, args);
                            }
                        }
                    } catch (Exception e1) {
                        // Clearing the flag makes the next send try the declare again.
                        declared.set(false);
                        ExceptionLogger.log("queueDeclare", e1);
                    }
                    return;
                }
            }
            // Any other declare failure is thrown. send then wraps it again as a send error.
            throw new KDException(e, BosErrorCode.rabbitmqException, new Object[0]);
        }
    }
}
