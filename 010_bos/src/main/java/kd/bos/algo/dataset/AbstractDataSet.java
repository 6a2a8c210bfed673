/*
 * Gives every DataSet node its lifecycle and its chaining operations. Each operation such as
 * filter, orderBy or join wraps this node as the input of a new node. A downstream node pulls rows
 * through innerIterator, while callers read them through the node itself, which is its own
 * Iterator. Rows come from a store when one exists, else from a single lazily built iterator.
 * close tears down the iterator, the subclass resources, the store and every attached input, then
 * notifies the listeners.
 */
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.SqlHint;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algo.dataset.filter.FilterDataSet;
import kd.bos.algo.dataset.groupby.GroupbyDataSetBuilder;
import kd.bos.algo.dataset.hashjoin.HashJoinDataSetBuilder;
import kd.bos.algo.dataset.join.JoinDataSetBuilder;
import kd.bos.algo.dataset.limit.LimitDataSet;
import kd.bos.algo.dataset.order.OrderDataSet;
import kd.bos.algo.dataset.reduce.ReduceGroupDataSet;
import kd.bos.algo.dataset.reduce.ReduceGroupWithCollectDataSet;
import kd.bos.algo.dataset.select.SelectDataSet;
import kd.bos.algo.dataset.sql.SqlDataSet;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.dataset.union.UnionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.algo.sql.tree.Expr;

/**
 * Base of the DataSets: a node over its input DataSets in one environment. Its rows come from
 * createIterator(), or from its store once it has one; they are read once. close() closes its
 * iterator, realClose(), its store and the inputs still attached.
 */
public abstract class AbstractDataSet implements DataSet {

	private final String name;
	protected Environment env;
	/**
	 * A private copy, because detachInputs clears it and a list from Arrays.asList cannot be
	 * cleared.
	 */
	private final List<AbstractDataSet> inputs;
	protected RowMeta rowMeta;
	protected Store store;
	/**
	 * Shared by innerIterator and by this node's own hasNext and next, so both read from one
	 * cursor.
	 */
	private InnerRowIterator iterator;
	private boolean closed;
	private List<DataSet.Listener> listeners;

	protected AbstractDataSet(String name, AbstractDataSet... inputs) {
		// Needs at least one input; the environment is taken from the first.
		this(name, inputs[0].env, Arrays.asList(inputs));
	}

	protected AbstractDataSet(String name, Environment env, List<AbstractDataSet> inputs) {
		this.name = name;
		this.env = env;
		this.inputs = new ArrayList<>(inputs);
	}

	protected AbstractDataSet(String name, Environment env, Store store) {
		// A store-backed node has no inputs; innerIterator serves its rows from the store.
		this(name, env, new ArrayList<>());
		this.store = store;
	}

	protected abstract RowMeta createTargetRowMeta();

	protected abstract InnerRowIterator createIterator();

	public abstract void realClose();

	@Override
	public RowMeta getRowMeta() {
		// Built once on first use and then kept.
		if (rowMeta == null) {
			rowMeta = createTargetRowMeta();
		}
		return rowMeta;
	}

	public String getName() {
		return name;
	}

	public String getSpanTag() {
		return name;
	}

	public AbstractDataSet getInput(int index) {
		return inputs.get(index);
	}

	/**
	 * The inputs are no longer read; with close they are closed now, else their closing is left
	 * to the caller.
	 */
	protected void detachInputs(boolean close) {
		if (close) {
			for (AbstractDataSet input : inputs) {
				input.close();
			}
		}
		inputs.clear();
	}

	public void checkClosed() {
		if (closed) {
			throw new AlgoException("DataSet " + name + " has been closed.");
		}
	}

	/**
	 * The rows for a DataSet built on this one: a new pass over its store, else its one iterator
	 * (asked again, the same iterator, since the rows can be read only once).
	 */
	public InnerRowIterator innerIterator() {
		checkClosed();
		if (store != null) {
			return InnerRowIterator.wrapper(store.getRowIterator());
		}
		if (iterator == null) {
			iterator = createIterator();
		}
		return iterator;
	}

	public Store getStore() {
		return store;
	}

	/**
	 * Reads all rows into a store, so their count is known and they can be read again.
	 */
	public void ensureStore() {
		checkClosed();
		// A second call keeps the existing store; the rows are taken from a new createIterator,
		// not from the shared iterator.
		if (store == null) {
			Store s = StoreFactory.createSequenceStore(getRowMeta());
			s.write(createIterator());
			store = s;
		}
	}

	@Override
	public Iterator<Row> iterator() {
		// Returns this node, so every iterator() call shares one cursor and a second loop
		// continues where the first stopped.
		return this;
	}

	@Override
	public boolean hasNext() {
		// The source is fixed on the first read: a store present at that moment gives a fresh
		// pass, otherwise the shared created iterator is used.
		if (iterator == null) {
			iterator = innerIterator();
		}
		return iterator.hasNext();
	}

	@Override
	public Row next() {
		if (iterator == null) {
			iterator = innerIterator();
		}
		return iterator.next();
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		// Set first, so a repeated or nested close returns at once.
		closed = true;
		try {
			if (iterator != null) {
				iterator.close();
			}
			realClose();
		} finally {
			// Runs even if closing the iterator or realClose throws, so the store, the inputs and
			// the listeners are still handled.
			if (store != null) {
				store.close();
			}
			// Closes each input too, so closing the last node of a chain closes the whole chain,
			// unless its inputs were detached earlier.
			detachInputs(true);
			if (listeners != null) {
				for (DataSet.Listener l : listeners) {
					l.afterClosed();
				}
			}
		}
	}

	@Override
	public void addListener(DataSet.Listener listener) {
		if (listeners == null) {
			listeners = new ArrayList<>(1);
		}
		listeners.add(listener);
	}

	@Override
	public DataSet filter(String expr) {
		return new FilterDataSet(this, expr, null);
	}

	@Override
	public DataSet filter(String expr, Map<String, Object> params) {
		return new FilterDataSet(this, expr, params);
	}

	public DataSet filter(Expr expr) {
		return new FilterDataSet(this, expr);
	}

	@Override
	public DataSet select(String... fields) {
		return new SelectDataSet(this, fields);
	}

	@Override
	public DataSet select(boolean distinct, String... fields) {
		DataSet ds = select(fields);
		// distinct runs after the projection, so duplicates are judged on the selected fields
		// only.
		return distinct ? ds.distinct() : ds;
	}

	@Override
	public DataSet orderBy(String... fields) {
		return new OrderDataSet(this, fields);
	}

	@Override
	public GroupbyDataSet groupBy(String... fields) {
		return new GroupbyDataSetBuilder(this, fields);
	}

	@Override
	public DataSet limit(int start, int length) {
		return new LimitDataSet(this, start, length);
	}

	@Override
	public DataSet top(int n) {
		return limit(0, n);
	}

	@Override
	public DataSet distinct() {
		// Grouping by every field with no aggregate is how duplicates are removed here.
		return groupBy(getRowMeta().getFieldNames()).finish();
	}

	@Override
	public DataSet union(DataSet other) {
		// other must be an AbstractDataSet; any other DataSet fails with a ClassCastException.
		return new UnionDataSet(this, (AbstractDataSet) other);
	}

	@Override
	public JoinDataSetBuilder join(DataSet other) {
		return join(other, JoinType.INNER);
	}

	@Override
	public JoinDataSetBuilder join(DataSet other, JoinType joinType) {
		return new JoinDataSetBuilder(this, (AbstractDataSet) other, joinType);
	}

	@Override
	public HashJoinDataSetBuilder hashJoin() {
		return new HashJoinDataSetBuilder(this);
	}

	@Override
	public DataSet reduceGroup(ReduceGroupFunction fun) {
		return new ReduceGroupDataSet(this, fun);
	}

	@Override
	public DataSet reduceGroup(ReduceGroupFunctionWithCollector fun) {
		return new ReduceGroupWithCollectDataSet(this, fun);
	}

	/**
	 * Writes all rows into a cache and closes this DataSet.
	 */
	@Override
	public CachedDataSet cache(CacheHint hint) {
		try {
			CachedDataSetBuilder builder = new CachedDataSetBuilder(getRowMeta(), hint);
			// Drains the remaining rows through this node's own cursor, so rows already read are
			// not cached.
			while (hasNext()) {
				builder.append(next());
			}
			return builder.build();
		} finally {
			// Closes even on failure; once it has run, innerIterator and ensureStore throw.
			close();
		}
	}

	@Override
	public DataSet executeSql(String sql) {
		return executeSql(sql, SqlHint.DEFAULT);
	}

	@Override
	public DataSet executeSql(String sql, SqlHint hint) {
		return new SqlDataSet(this, sql, hint);
	}

	@Override
	public String toString() {
		// May build the row meta, as getRowMeta does.
		return name + getRowMeta();
	}
}
