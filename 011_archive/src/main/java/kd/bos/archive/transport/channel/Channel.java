package kd.bos.archive.transport.channel;

import java.util.Collection;

import kd.bos.archive.transport.record.Record;

/**
 * The queue of records between a reader and a writer. The reader ends its records with
 * pushTerminate; close stops both sides (a blocked push or pull throws).
 */
public interface Channel {
    void pushAll(Collection<Record> records);

    void pushTerminate();

    /**
     * Adds the next records to the given collection, waiting for some; false once the reader has
     * terminated and all records are taken.
     */
    boolean pullAll(Collection<Record> records);

    void close();
}
