package kd.bos.archive.mq;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.repository.ArchiveLogRepository;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * Writes the task log lines ArchiveLogPublish sends (queue kd.bos.archive.mq.ArchiveServiceLog) into
 * the archive log table; a line that cannot be read or written is discarded.
 */
public class ArchiveLogConsumer implements MessageConsumer, ArchiveLogable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker) {
        try {
            ArchiveLogBody body = MAPPER.readValue(String.valueOf(message), ArchiveLogBody.class);
            ArchiveLogRepository.get().insertLog(body);
            acker.ack(messageId);
        } catch (Exception e) {
            log.error("ArchiveLogConsumer: log line not written: " + message, e);
            acker.discard(messageId);
        }
    }
}
