package kd.bos.dts.consume.impl.storageQueue;

/**
 * A message held in a StorageQueue with its message id.
 */
public class QueueItem<E> {
    private final String messageId;
    private final E value;

    public QueueItem(String messageId, E value) {
        this.messageId = messageId;
        this.value = value;
    }

    public String getMessageId() {
        return messageId;
    }

    public E getValue() {
        return value;
    }
}
