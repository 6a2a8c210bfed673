package kd.bos.util.async;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A FIFO queue that holds each element at most once: putIfAbsent of an element already waiting
 * does nothing, and once polled it may be put again.
 */
public class SetQueue<T> {
    private final ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<>();
    private final Set<T> waiting = ConcurrentHashMap.newKeySet();

    public boolean putIfAbsent(T element) {
        if (element != null && waiting.add(element)) {
            queue.add(element);
            return true;
        }
        return false;
    }

    public T poll() {
        T element = queue.poll();
        if (element != null) {
            waiting.remove(element);
        }
        return element;
    }

}
