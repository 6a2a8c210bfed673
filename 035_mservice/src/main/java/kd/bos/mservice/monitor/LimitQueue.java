package kd.bos.mservice.monitor;

import java.util.LinkedList;

/**
 * The newest items offered, at most limit of them: offering to a full queue drops the oldest.
 */
public class LimitQueue<E> {
    private final int limit;
    private final LinkedList<E> queue = new LinkedList<>();

    public LimitQueue(int limit) {
        this.limit = limit;
    }

    public synchronized boolean offer(E e) {
        if (queue.size() >= limit) {
            queue.poll();
        }
        return queue.offer(e);
    }

    /**
     * The newest item, or null when empty.
     */
    public synchronized E getLast() {
        return queue.peekLast();
    }

    public synchronized int size() {
        return queue.size();
    }
}
