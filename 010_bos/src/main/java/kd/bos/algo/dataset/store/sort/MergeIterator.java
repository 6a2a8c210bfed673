/*
 * Merges several iterators, each already sorted by one comparator, into one sorted stream. Each
 * source is wrapped in a HeadStream that holds its current row, and the heap orders those streams
 * by that row. next returns the head of the top stream, advances that stream, and then either
 * drops it when it is exhausted or lets the heap reorder it.
 */
package kd.bos.algo.dataset.store.sort;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.Row;

public class MergeIterator implements Iterator<Row> {
    private final PartialOrderPriorityQueue<HeadStream> heap;
    private final Comparator<Row> comparator;

    public MergeIterator(List<Iterator<Row>> iterators, Comparator<Row> comparator) throws IOException {
        this.comparator = comparator;
        this.heap = new PartialOrderPriorityQueue<>(new HeadStreamComparator(), iterators.size());
        for (Iterator<Row> iterator : iterators) {
            // A HeadStream reads its first row when it is built, so every iterator must yield at
            // least one row, or this constructor fails with IllegalStateException.
            heap.add(new HeadStream(iterator));
        }
    }

    @Override
    public boolean hasNext() {
        return heap.size() > 0;
    }

    @Override
    public Row next() {
        if (heap.size() > 0) {
            HeadStream top = heap.peek();
            Row result = top.getHead();
            // The result is saved before advancing because nextHead overwrites head. Example: with
            // heads 3 and 5, the top stream yields 3 and then reads 7, so it must be repositioned
            // below the stream holding 5.
            if (!top.nextHead()) {
                heap.poll();
            } else {
                heap.adjustTop();
            }
            return result;
        } else {
            throw new NoSuchElementException();
        }
    }

    private static final class HeadStream {
        private final Iterator<Row> iterator;
        private Row head;

        public HeadStream(Iterator<Row> iterator) throws IOException {
            this.iterator = iterator;
            if (!nextHead()) {
                throw new IllegalStateException();
            }
        }

        public Row getHead() {
            return head;
        }

        public boolean nextHead() {
            if (!iterator.hasNext()) {
                return false;
            }
            this.head = iterator.next();
            return true;
        }
    }

    private final class HeadStreamComparator implements Comparator<HeadStream> {
        @Override
        public int compare(HeadStream o1, HeadStream o2) {
            return comparator.compare(o1.head, o2.head);
        }
    }
}
