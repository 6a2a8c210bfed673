package kd.bos.mq.dlx;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;

/**
 * Moves a delivered message to the same queue on the dead-letter server and settles the delivery:
 * recorded (DEFAULT) and sent, then acked; a message dead-lettered SEND_ERROR_COUNT times already
 * is discarded; a failed send is denied (delivered again).
 */
public class DLXMessagePublisher {
    public void sendMessage(String region, String queue, Message message, String messageId, MessageAcker acker) {
        try {
            if (DLXConfig.getDLXStrategy() == DLXStrategy.DEFAULT) {
                byte[] body = MessageSerde.get().encode(message);
                if (MessageRecord.insert(message.getInnerId(), body, region, queue) >= DLXConfig.SEND_ERROR_COUNT) {
                    acker.discard(messageId);
                    return;
                }
            }
            DLXProducerFactory.getOrCreate(region, queue, QueueManager.getMQType(region)).send(message);
            acker.ack(messageId);
        } catch (RuntimeException e) {
            acker.deny(messageId);
            throw e;
        }
    }
}
