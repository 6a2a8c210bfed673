/*
 * Holds the records a reader produces for a writer in a bounded in-memory queue of whole batches.
 * Both sides wait in 200 ms steps and check the closed flag between them. A closed channel
 * therefore makes a waiting push or pull throw instead of blocking forever. An end marker placed
 * after the last batch makes pullAll return false.
 */
package kd.bos.archive.transport.channel.memory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.transport.channel.Channel;
import kd.bos.archive.transport.record.Record;

/**
 * A channel in memory holding at most archive.transport.channel.capacity records.
 */
public class MemoryChannel implements Channel {

    /**
     * The end marker is compared by identity, so only pushTerminate produces it. pushAll never
     * enqueues an empty list anyway.
     */
    private static final List<Record> TERMINATE = new ArrayList<>(0);

    private final BlockingQueue<List<Record>> queue;
    private final int capacity;
    private volatile boolean closed;

    public MemoryChannel() {
        // The capacity is measured in batches, not records. Example: a channel capacity of 10000
        // records with a buffer size of 1000 gives 10 batches. Both max(1, ...) calls rule out
        // division by zero and a zero-size queue.
        int batches = Math.max(1, ArchiveConstant.CHANNEL_CAPACITY / Math.max(1, ArchiveConstant.BUFFER_SIZE));
        this.capacity = batches;
        // The queue allows one entry more than the batch count, and the end marker takes one entry
        // like a batch.
        this.queue = new ArrayBlockingQueue<>(batches + 1);
    }

    @Override
    public void pushAll(Collection<Record> records) {
        if (records.isEmpty()) {
            return;
        }
        // The batch is copied because BufferdRecordExchanger clears and reuses its buffer right
        // after pushing.
        offer(new ArrayList<>(records));
    }

    @Override
    public void pushTerminate() {
        offer(TERMINATE);
    }

    private void offer(List<Record> batch) {
        try {
            // A timed offer, instead of put, lets a full queue notice close within about 200 ms.
            while (!queue.offer(batch, 200, TimeUnit.MILLISECONDS)) {
                checkClosed();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the unchecked exception unwinds the runner.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("archive channel interrupted", e);
        }
    }

    @Override
    public boolean pullAll(Collection<Record> records) {
        try {
            List<Record> batch;
            // Closed is checked only after a poll times out. Batches still in the queue after
            // close are gone, though, because close clears them.
            while ((batch = queue.poll(200, TimeUnit.MILLISECONDS)) == null) {
                checkClosed();
            }
            if (batch == TERMINATE) {
                return false;
            }
            records.addAll(batch);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("archive channel interrupted", e);
        }
    }

    private void checkClosed() {
        if (closed) {
            throw new IllegalStateException("archive channel closed");
        }
    }

    @Override
    public void close() {
        closed = true;
        // Clearing drops every queued batch, so a waiting pull finds nothing and throws on its
        // next check.
        queue.clear();
    }

    @Override
    public String toString() {
        return "MemoryChannel{capacity=" + capacity + " batches}";
    }
}
