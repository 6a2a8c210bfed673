/*
 * Holds a shared Iterable of rows that gives a fresh empty iterator each time.
 */
package kd.bos.algo.dataset;

import java.util.Collections;

import kd.bos.algo.Row;

/**
 * Shared iterables.
 */
public class Iterators {

	public static final Iterable<Row> emptyable = Collections::emptyIterator;

	private Iterators() {
	}
}
