/*
 * Moves records between a reader and a writer through a Channel in fixed-size batches. The reader
 * side collects records until the buffer is full and pushes them as one batch. terminate pushes
 * the remainder and the end marker. The writer side pulls a batch, hands out its records one at a
 * time, and returns null once the marker is reached.
 */
package kd.bos.archive.transport.exchanger;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.transport.channel.Channel;
import kd.bos.archive.transport.record.Record;

/**
 * Moves records through a channel in batches of archive.transport.buffer.size.
 */
public class BufferdRecordExchanger implements RecordSender, RecordReceiver {

    private final Channel channel;
    private final int bufferSize;
    private final List<Record> buffer;
    private int bufferIndex = 0;
    private boolean terminated = false;

    public BufferdRecordExchanger(Channel channel) {
        this.channel = channel;
        // max(1, ...) keeps a zero or negative setting from making every record its own flush
        // check fail. A size of 1 pushes each record alone.
        this.bufferSize = Math.max(1, ArchiveConstant.BUFFER_SIZE);
        this.buffer = new ArrayList<>(bufferSize);
    }

    @Override
    public void sendToWriter(Record record) {
        buffer.add(record);
        // Example with a buffer size of 3 and 7 records: flushes happen at records 3 and 6, and
        // terminate sends the last 1. The writer then receives batches of 3, 3 and 1, followed by
        // null.
        if (buffer.size() >= bufferSize) {
            flush();
        }
    }

    @Override
    public void flush() {
        // Flushing an empty buffer pushes nothing, because MemoryChannel.pushAll ignores empty
        // collections.
        channel.pushAll(buffer);
        buffer.clear();
    }

    @Override
    public void terminate() {
        flush();
        channel.pushTerminate();
    }

    @Override
    public Record getFromReader() {
        if (bufferIndex >= buffer.size()) {
            buffer.clear();
            bufferIndex = 0;
            // Once the end marker has been seen, terminated short-circuits further pulls. Another
            // pull would otherwise wait on a channel that will never get more records.
            if (terminated || !channel.pullAll(buffer)) {
                terminated = true;
                return null;
            }
        }
        return buffer.get(bufferIndex++);
    }

    @Override
    public void shutdown() {
        channel.close();
    }
}
