package kd.bos.algo;

import java.util.Iterator;

/**
 * Reads the rows of one Input: open, iterate, close.
 */
public interface InputExecutor<T extends Input> extends Iterator<Row> {

	void open();

	@Override
	Row next();

	void close();
}
