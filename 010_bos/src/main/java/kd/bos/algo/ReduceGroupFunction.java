package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Turns the rows of one group (or of the whole DataSet) into result rows, lazily.
 */
public abstract class ReduceGroupFunction implements Serializable {

	private static final long serialVersionUID = -7286009011467151287L;

	public abstract RowMeta getResultRowMeta();

	public abstract Iterator<Object[]> reduce(Iterator<Row> iter);
}
