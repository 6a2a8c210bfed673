/*
 * A node holds a name and a function from its sources' DataSets, in source order, to one result
 * DataSet, and execute applies that function. Its row meta is derived by running the same function
 * over empty DataSets built from each source's meta, which in turn asks each source for its meta.
 * flatMapRows and groupRows adapt per-row and per-group AlgoX logic to the engine's reduce-group
 * interfaces.
 */
package kd.bos.algox.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.impl.RowConvert;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;

/**
 * A DataSetX made by an operation on the DataSets of its sources; its row meta is that of the
 * operation applied to empty sources.
 */
public class OperatorDataSetX extends AbstractDataSetX {

	private final String name;
	private final Function<DataSet[], DataSet> operation;

	public OperatorDataSetX(JobContext context, String name, Function<DataSet[], DataSet> operation, DataSetX... sources) {
		super(context, sources);
		this.name = name;
		this.operation = operation;
	}

	public String getName() {
		return name;
	}

	public DataSet execute(DataSet[] inputs) {
		return operation.apply(inputs);
	}

	@Override
	protected RowMeta createRowMeta() {
		// A throwaway Algo holds the empty inputs: one empty collection per source, typed by that
		// source's row meta.
		Algo algo = Algo.create("algox.meta");
		DataSetX[] sources = getSources();
		DataSet[] empty = new DataSet[sources.length];
		for (int i = 0; i < empty.length; i++) {
			empty[i] = algo.createDataSet(new CollectionInput(sources[i].getRowMeta(), Collections.emptyList()));
		}
		DataSet ds = execute(empty);
		try {
			return ds.getRowMeta();
		} finally {
			// The DataSet made only for its meta is closed even if reading the meta throws.
			ds.close();
		}
	}

	/**
	 * A lazy function giving, for each input row, the rows f adds to the list.
	 */
	public static ReduceGroupFunction flatMapRows(RowMeta resultMeta, BiConsumer<Row, List<Object[]>> f) {
		return new ReduceGroupFunction() {
			private static final long serialVersionUID = 1L;

			@Override
			public RowMeta getResultRowMeta() {
				return resultMeta;
			}

			@Override
			public Iterator<Object[]> reduce(Iterator<Row> iter) {
				// Holds rows already produced from the current input row but not yet returned.
				ArrayDeque<Object[]> buffer = new ArrayDeque<>();
				return new Iterator<Object[]>() {
					@Override
					public boolean hasNext() {
						// A loop, because f may add no rows for an input row. If a filter rejects
						// three rows and keeps the fourth, one hasNext consumes all four.
						while (buffer.isEmpty() && iter.hasNext()) {
							List<Object[]> out = new ArrayList<>(1);
							f.accept(iter.next(), out);
							buffer.addAll(out);
						}
						return !buffer.isEmpty();
					}

					@Override
					public Object[] next() {
						// Fills the buffer first; once input and buffer are empty, poll returns
						// null.
						hasNext();
						return buffer.poll();
					}
				};
			}
		};
	}

	/**
	 * A function handing each group's rows, as RowX, to f once; rows f leaves unread are skipped.
	 */
	public static ReduceGroupFunctionWithCollector groupRows(RowMeta sourceMeta, RowMeta resultMeta,
			BiConsumer<Iterable<RowX>, Collector> f) {
		return new ReduceGroupFunctionWithCollector() {
			private static final long serialVersionUID = 1L;

			@Override
			public RowMeta getResultRowMeta() {
				return resultMeta;
			}

			@Override
			public void reduce(Iterator<Row> iter, Collector coll) {
				Iterator<RowX> rows = RowConvert.toRowXIterator(sourceMeta, iter);
				// The Iterable returns the same iterator every time, so a second pass over the
				// values sees no rows.
				f.accept(() -> rows, coll);
				while (iter.hasNext()) {
					iter.next();
				}
			}
		};
	}
}
