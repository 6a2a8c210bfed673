package kd.bos.xdb.mq;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.xdb.repository.ShardLogRepository;

/**
 * Writes the sharding task log lines ShardLogPublish sends (queue kd.bos.xdb.mq.XdbTaskMovingLog)
 * into t_cbs_shard_log; a line that cannot be read or written is discarded.
 */
public class ShardLogConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(ShardLogConsumer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker) {
        try {
            OperationLogBody body = MAPPER.readValue(String.valueOf(message), OperationLogBody.class);
            ShardLogRepository.get().insertOperationLog(body);
            acker.ack(messageId);
        } catch (Exception e) {
            logger.error("ShardLogConsumer: log line not written: " + message, e);
            acker.discard(messageId);
        }
    }
}
