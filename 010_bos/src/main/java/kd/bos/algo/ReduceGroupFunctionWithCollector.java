package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algox.Collector;

/**
 * Turns the rows of one group (or of the whole DataSet) into result rows handed to a collector.
 */
public abstract class ReduceGroupFunctionWithCollector implements Serializable {

	private static final long serialVersionUID = 6092420209424040498L;

	public abstract RowMeta getResultRowMeta();

	public abstract void reduce(Iterator<Row> iter, Collector coll);
}
