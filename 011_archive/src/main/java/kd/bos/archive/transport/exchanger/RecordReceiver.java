package kd.bos.archive.transport.exchanger;

import kd.bos.archive.transport.record.Record;

/**
 * The writer's side of a channel.
 */
public interface RecordReceiver {
    /**
     * The next record, or null when the reader has terminated.
     */
    Record getFromReader();

    void shutdown();
}
