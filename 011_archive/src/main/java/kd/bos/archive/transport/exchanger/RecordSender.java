package kd.bos.archive.transport.exchanger;

import kd.bos.archive.transport.record.Record;

/**
 * The reader's side of a channel.
 */
public interface RecordSender {
    void sendToWriter(Record record);

    void flush();

    /**
     * Sends what is buffered and tells the writer no record follows.
     */
    void terminate();

    /**
     * Stops the exchange on both sides (after a failure).
     */
    void shutdown();
}
