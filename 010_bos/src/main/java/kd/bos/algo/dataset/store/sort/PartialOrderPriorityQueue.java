/*
 * Keeps elements in a 1-based array heap ordered by the comparator, so the smallest sits at index
 * 1. add sifts the new element up, and poll and adjustTop sift the top element down.
 */
package kd.bos.algo.dataset.store.sort;

import java.util.Comparator;

/**
 * A binary min-heap of fixed capacity; after the top element changes, adjustTop() restores the
 * order in one sift.
 */
public class PartialOrderPriorityQueue<T> {

	private final Comparator<T> comparator;
	private final Object[] heap;
	private int size;

	public PartialOrderPriorityQueue(Comparator<T> comparator, int capacity) {
		this.comparator = comparator;
		// Slot 0 stays unused so the children of slot i are 2i and 2i+1. Callers must not add more
		// than capacity elements, since add never checks size.
		this.heap = new Object[capacity + 1];
	}

	public void add(T element) {
		heap[++size] = element;
		int i = size;
		while (i > 1 && less(i, i / 2)) {
			swap(i, i / 2);
			i /= 2;
		}
	}

	@SuppressWarnings("unchecked")
	public T peek() {
		return size > 0 ? (T) heap[1] : null;
	}

	public T poll() {
		T top = peek();
		if (size > 0) {
			// The last element moves to the top and its old slot is nulled, so the array keeps no
			// stale reference before the sift down.
			heap[1] = heap[size];
			heap[size--] = null;
			adjustTop();
		}
		return top;
	}

	public void adjustTop() {
		int i = 1;
		while (2 * i <= size) {
			int c = 2 * i;
			// c < size means a right child exists, and then the smaller of the two children is the
			// one compared with the parent.
			if (c < size && less(c + 1, c)) {
				c++;
			}
			if (!less(c, i)) {
				break;
			}
			swap(i, c);
			i = c;
		}
	}

	public int size() {
		return size;
	}

	@SuppressWarnings("unchecked")
	private boolean less(int a, int b) {
		return comparator.compare((T) heap[a], (T) heap[b]) < 0;
	}

	private void swap(int a, int b) {
		Object t = heap[a];
		heap[a] = heap[b];
		heap[b] = t;
	}
}
