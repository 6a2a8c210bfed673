/*
 * Every operation wraps a lambda over one or two engine DataSets into an OperatorDataSetX whose
 * sources start with this node, so the graph only records work. Row-level functions get the source
 * row meta set at build time and see rows as RowX through RowConvert. They are fed through the
 * engine's reduceGroup, using OperatorDataSetX.flatMapRows for per-row work and groupRows for
 * per-group work. Named aggregates go to the engine's groupBy. output only registers the node with
 * the shared JobContext, which the job client later walks.
 */
package kd.bos.algox.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.impl.RowConvert;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.GroupCombineFunction;
import kd.bos.algox.GroupCombineReduceFunction;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.Grouper;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Base of the DataSetXs: a node of the job graph over its sources. Each operation adds a node;
 * nothing runs before the session commits the job.
 */
public abstract class AbstractDataSetX implements DataSetX {

	protected final JobContext context;
	private final DataSetX[] sources;
	/**
	 * Null until the first getRowMeta, then cached; for an OperatorDataSetX, computing it runs the
	 * operation once on empty inputs.
	 */
	private RowMeta rowMeta;
	/**
	 * Only stored and returned here; nothing in this class reads it when building nodes.
	 */
	private boolean singleParallel;

	protected AbstractDataSetX(JobContext context, DataSetX... sources) {
		this.context = context;
		this.sources = sources;
	}

	protected abstract RowMeta createRowMeta();

	@Override
	public RowMeta getRowMeta() {
		if (rowMeta == null) {
			rowMeta = createRowMeta();
		}
		return rowMeta;
	}

	public DataSetX[] getSources() {
		return sources;
	}

	public JobContext getContext() {
		return context;
	}

	/**
	 * Wraps a one-input operation: at run time inputs[0] is this node's DataSet, because this is
	 * the only source passed.
	 */
	private DataSetX op(String name, Function<DataSet, DataSet> operation) {
		return new OperatorDataSetX(context, name, inputs -> operation.apply(inputs[0]), this);
	}

	@Override
	public DataSetX select(String... fields) {
		return op("select", ds -> ds.select(fields));
	}

	@Override
	public DataSetX filter(String condition) {
		return op("filter", ds -> ds.filter(condition));
	}

	@Override
	public DataSetX filter(String condition, Map<String, Object> params) {
		return op("filter", ds -> ds.filter(condition, params));
	}

	@Override
	public DataSetX filter(FilterFunction filterFunction) {
		// Read now, while the graph is built, so the function has its source meta before the job
		// runs. The result meta is the same meta because kept rows pass through unchanged.
		RowMeta meta = getRowMeta();
		filterFunction.setSourceRowMeta(meta);
		return op("filter", ds -> ds.reduceGroup(OperatorDataSetX.flatMapRows(meta, (row, out) -> {
			RowX x = RowConvert.toRowX(meta, row);
			if (filterFunction.test(x)) {
				out.add(x.values());
			}
		})));
	}

	@Override
	public DataSetX orderBy(String... fields) {
		return op("orderBy", ds -> ds.orderBy(fields));
	}

	@Override
	public DataSetX top(int topSize) {
		return op("top", ds -> ds.top(topSize));
	}

	@Override
	public DataSetX distinct(String... fields) {
		// With no fields the whole row decides duplicates. Otherwise the rows are grouped by the
		// fields and finished with no aggregate.
		return op("distinct", ds -> fields.length == 0 ? ds.distinct() : ds.groupBy(fields).finish());
	}

	@Override
	public Grouper groupBy(String... fields) {
		// Inside the anonymous Grouper, this is the Grouper, so the outer node is captured for agg
		// and count. Unqualified calls such as op and getRowMeta already resolve to the outer
		// instance.
		AbstractDataSetX self = this;
		return new Grouper() {
			@Override
			public DataSetX reduceGroup(GroupReduceFunction f) {
				// Group functions read rows in the source meta, so the meta is set before the
				// engine groups anything.
				f.setSourceRowMeta(getRowMeta());
				return op("reduceGroup", ds -> ds.groupBy(fields)
						.reduceGroup(OperatorDataSetX.groupRows(getRowMeta(), f.getResultRowMeta(), f::reduce)));
			}

			@Override
			public DataSetX combineGroup(GroupCombineFunction f) {
				f.setSourceRowMeta(getRowMeta());
				return op("combineGroup", ds -> ds.groupBy(fields)
						.reduceGroup(OperatorDataSetX.groupRows(getRowMeta(), f.getResultRowMeta(), f::combine)));
			}

			@Override
			public DataSetX combineReduceGroup(GroupCombineReduceFunction f) {
				f.setSourceRowMeta(getRowMeta());
				return op("combineReduceGroup", ds -> ds.groupBy(fields)
						.reduceGroup(OperatorDataSetX.groupRows(getRowMeta(), f.getResultRowMeta(), combineReduce(f))));
			}

			@Override
			public DataSetX sum(String field, String alias) {
				// Same as the ungrouped sum, but the group fields come first in each result row.
				return agg(self, fields, g -> g.sum(field, alias));
			}

			@Override
			public DataSetX max(String field, String alias) {
				return agg(self, fields, g -> g.max(field, alias));
			}

			@Override
			public DataSetX min(String field, String alias) {
				return agg(self, fields, g -> g.min(field, alias));
			}

			@Override
			public DataSetX count(String field, String alias) {
				// Counts non-null values of field within each group of the fields.
				return self.count(fields, field, alias);
			}
		};
	}

	/**
	 * All rows combine emits for a group are held in a list before reduce starts, so memory grows
	 * with the combined output of the largest group. Those rows are reduced as source-meta rows.
	 */
	private static BiConsumer<Iterable<RowX>, Collector> combineReduce(GroupCombineReduceFunction f) {
		return (values, out) -> {
			List<RowX> combined = new ArrayList<>();
			f.combine(values, combined::add);
			f.reduce(combined, out);
		};
	}

	/**
	 * The node is added on source, not on this; the ungrouped sum, max and min pass null as
	 * groups.
	 */
	private DataSetX agg(AbstractDataSetX source, String[] groups, Function<GroupbyDataSet, GroupbyDataSet> agg) {
		return source.op("aggregate", ds -> agg.apply(ds.groupBy(groups)).finish());
	}

	private DataSetX count(String[] groups, String field, String alias) {
		// Null values are filtered out before counting. For values 1, null and 3 the count is 2,
		// and the result field takes the field's own name when alias is null.
		return op("count", ds -> ds.filter(field + " IS NOT NULL").groupBy(groups).count(alias == null ? field : alias)
				.finish());
	}

	@Override
	public DataSetX union(DataSetX other) {
		// Two sources in this order, so inputs[0] is this DataSet and inputs[1] is other's.
		return new OperatorDataSetX(context, "union", inputs -> inputs[0].union(inputs[1]), this, other);
	}

	@Override
	public CoGroupDataSetX coGroup(DataSetX other, CoGroupFunction func) {
		return new CoGroupDataSetX(context, this, other, func);
	}

	@Override
	public DataSetX map(MapFunction mapFunction) {
		RowMeta meta = getRowMeta();
		mapFunction.setSourceRowMeta(meta);
		// The function's result meta, not the source meta, describes the output; the values array
		// of the returned RowX becomes the output row.
		return op("map", ds -> ds.reduceGroup(OperatorDataSetX.flatMapRows(mapFunction.getResultRowMeta(),
				(row, out) -> out.add(mapFunction.map(RowConvert.toRowX(meta, row)).values()))));
	}

	@Override
	public DataSetX flatMap(FlatMapFunction flatMapFunction) {
		RowMeta meta = getRowMeta();
		flatMapFunction.setSourceRowMeta(meta);
		return op("flatMap", ds -> ds.reduceGroup(OperatorDataSetX.flatMapRows(flatMapFunction.getResultRowMeta(),
				(row, out) -> flatMapFunction.flatMap(RowConvert.toRowX(meta, row), x -> out.add(x.values())))));
	}

	@Override
	public DataSetX reduceGroup(GroupReduceFunction f) {
		f.setSourceRowMeta(getRowMeta());
		return op("reduceGroup", ds -> ds.reduceGroup(OperatorDataSetX.groupRows(getRowMeta(), f.getResultRowMeta(), f::reduce)));
	}

	@Override
	public DataSetX combineGroup(GroupCombineFunction f) {
		f.setSourceRowMeta(getRowMeta());
		return op("combineGroup", ds -> ds.reduceGroup(OperatorDataSetX.groupRows(getRowMeta(), f.getResultRowMeta(), f::combine)));
	}

	@Override
	public DataSetX combineReduceGroup(GroupCombineReduceFunction f) {
		f.setSourceRowMeta(getRowMeta());
		return op("combineReduceGroup",
				ds -> ds.reduceGroup(OperatorDataSetX.groupRows(getRowMeta(), f.getResultRowMeta(), combineReduce(f))));
	}

	/**
	 * Run in this JVM every row is in one partition already.
	 */
	@Override
	public DataSetX partitionByHash(String... fields) {
		// Identity step: the rows pass unchanged.
		return op("partitionByHash", ds -> ds);
	}

	@Override
	public DataSetX sum(String field, String alias) {
		// A null alias is handed through to the engine's sum.
		return agg(this, null, g -> g.sum(field, alias));
	}

	@Override
	public DataSetX sum(String field) {
		return sum(field, null);
	}

	@Override
	public DataSetX max(String field, String alias) {
		return agg(this, null, g -> g.max(field, alias));
	}

	@Override
	public DataSetX max(String field) {
		return max(field, null);
	}

	@Override
	public DataSetX min(String field, String alias) {
		return agg(this, null, g -> g.min(field, alias));
	}

	@Override
	public DataSetX min(String field) {
		return min(field, null);
	}

	@Override
	public DataSetX count(String field, String alias) {
		return count(null, field, alias);
	}

	@Override
	public DataSetX count(String field) {
		return count(field, null);
	}

	@Override
	public JoinDataSetX join(DataSetX other) {
		return new JoinDataSetX(context, this, other, JoinType.INNER);
	}

	@Override
	public JoinDataSetX leftJoin(DataSetX other) {
		return new JoinDataSetX(context, this, other, JoinType.LEFT);
	}

	@Override
	public JoinDataSetX rightJoin(DataSetX other) {
		return new JoinDataSetX(context, this, other, JoinType.RIGHT);
	}

	@Override
	public JoinDataSetX fullJoin(DataSetX other) {
		return new JoinDataSetX(context, this, other, JoinType.FULL);
	}

	@Override
	public DataSetX addFields(Field[] addedFields, Object[] addedValues) {
		RowMeta meta = getRowMeta();
		List<Field> fields = new ArrayList<>(Arrays.asList(meta.getFields()));
		// Each constant is converted once, here, to its field's data type, and the converted
		// values are shared by every output row.
		Object[] values = new Object[addedValues.length];
		for (int i = 0; i < addedFields.length; i++) {
			fields.add(addedFields[i]);
			values[i] = addedFields[i].getDataType().convert(addedValues[i]);
		}
		RowMeta result = new RowMeta(fields.toArray(new Field[0]));
		int n = meta.getFieldCount();
		// For 3 source fields and 2 added fields, each output row has 5 values: the source values
		// at 0 to 2 and the constants at 3 and 4.
		return op("addFields", ds -> ds.reduceGroup(OperatorDataSetX.flatMapRows(result, (row, out) -> {
			Object[] v = new Object[n + values.length];
			for (int i = 0; i < n; i++) {
				v[i] = row.get(i);
			}
			System.arraycopy(values, 0, v, n, values.length);
			out.add(v);
		})));
	}

	@Override
	public DataSetX removeFields(String... fields) {
		List<String> removed = new ArrayList<>();
		for (String f : fields) {
			// Each given name is resolved to the field's alias, since kept names are matched
			// against getFieldNames.
			removed.add(getRowMeta().getField(f).getAlias());
		}
		List<String> kept = new ArrayList<>();
		for (String name : getRowMeta().getFieldNames()) {
			if (!removed.contains(name)) {
				// Kept fields stay in row meta order, and each name is wrapped in backquotes in
				// the select list.
				kept.add("`" + name + "`");
			}
		}
		return op("removeFields", ds -> ds.select(kept.toArray(new String[0])));
	}

	@Override
	public void output(Output output) {
		// Nothing is written here; the job client writes each registered pair in order when the
		// job runs.
		context.addOutput(this, output);
	}

	@Override
	public void setSingleParallel(boolean singleParallel) {
		this.singleParallel = singleParallel;
	}

	@Override
	public boolean isSingleParallel() {
		return singleParallel;
	}
}
