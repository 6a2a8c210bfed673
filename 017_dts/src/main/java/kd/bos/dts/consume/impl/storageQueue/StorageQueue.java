package kd.bos.dts.consume.impl.storageQueue;

import java.util.List;

/**
 * Messages taken from a queue and held until they are acked.
 */
public interface StorageQueue<E> {
    List<QueueItem<E>> dequeue();

    void ack(String messageId);
}
