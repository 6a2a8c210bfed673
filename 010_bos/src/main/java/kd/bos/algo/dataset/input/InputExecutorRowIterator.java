package kd.bos.algo.dataset.input;

import java.io.Closeable;

import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.InnerRowIterator;

/**
 * Reads one input executor on the caller's thread; it is opened here and closed on close().
 */
public class InputExecutorRowIterator extends InnerRowIterator implements Closeable {

	private final InputExecutor<?> executor;

	public InputExecutorRowIterator(InputExecutor<?> executor) {
		this.executor = executor;
		executor.open();
	}

	@Override
	protected boolean _hasNext() {
		return executor.hasNext();
	}

	@Override
	protected Row _next() {
		return executor.next();
	}

	@Override
	public void close() {
		executor.close();
	}
}
