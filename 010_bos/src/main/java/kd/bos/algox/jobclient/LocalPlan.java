/*
 * Runs a DataSetX graph locally by rebuilding it bottom-up as DataSets of a single Algo. toDataSet
 * converts each node's sources before the node itself, then hands the finished inputs to the
 * operator, to join or to coGroup. Joins go through the engine's join builder and then a pass that
 * reshapes each joined row. Co-groups read both inputs fully into a key-ordered map through
 * collect, where normalize lets numerically equal keys of different types meet.
 */
package kd.bos.algox.jobclient;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.join.JoinDataSetBuilder;
import kd.bos.algo.dataset.store.impl.RowConvert;
import kd.bos.algo.util.ArrayKey;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.AlgoXException;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.core.AbstractDataSetX;
import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.core.JoinSelectedField;
import kd.bos.algox.core.OperatorDataSetX;

/**
 * Turns a DataSetX graph into DataSets of one Algo: sources read their inputs, operations run on
 * their sources' DataSets, joins run as engine joins, co-groups group both sides in memory. A
 * DataSetX used twice is computed twice.
 */
class LocalPlan {

	private LocalPlan() {
	}

	/**
	 * Converts depth-first: every source becomes a DataSet before its consumer does, so each node
	 * is built on inputs already tied to the same Algo. A source node is a leaf and reads its
	 * inputs directly.
	 */
	static DataSet toDataSet(DataSetX x, Algo algo) {
		if (x instanceof DataSourceX) {
			return algo.createDataSet(((DataSourceX) x).getInputs());
		}
		DataSetX[] sources = ((AbstractDataSetX) x).getSources();
		DataSet[] inputs = new DataSet[sources.length];
		for (int i = 0; i < inputs.length; i++) {
			inputs[i] = toDataSet(sources[i], algo);
		}
		// Join and co-group use exactly inputs[0] as the left side and inputs[1] as the right
		// side. Any other AbstractDataSetX subclass falls through to the exception.
		if (x instanceof OperatorDataSetX) {
			return ((OperatorDataSetX) x).execute(inputs);
		} else if (x instanceof JoinDataSetX) {
			return join((JoinDataSetX) x, inputs[0], inputs[1]);
		} else if (x instanceof CoGroupDataSetX) {
			return coGroup((CoGroupDataSetX) x, inputs[0], inputs[1], algo);
		}
		throw new AlgoXException("Not supported DataSetX: " + x.getClass().getName());
	}

	/**
	 * Joins with every field of both sides and a marker per side that is null where that side has
	 * no row, then makes the output rows: by the join function, the selected fields, or all fields.
	 */
	private static DataSet join(JoinDataSetX x, DataSet left, DataSet right) {
		// The field counts are taken before joining because they fix where each side sits in the
		// joined row.
		int nl = left.getRowMeta().getFieldCount();
		int nr = right.getRowMeta().getFieldCount();
		JoinDataSetBuilder builder = left.join(right, x.getJoinType());
		for (Tuple2<String, String> on : x.getOnList()) {
			builder.on(on.t1, on.t2);
		}
		if (x.getHint() != null) {
			builder.hint(x.getHint());
		}
		// Joined row layout for nl = 2 and nr = 3: l0 and l1 at 0-1, l_mark at 2, r0..r2 at 3-5,
		// r_mark at 6. This is why right fields start at nl + 1 and the right marker sits at nl +
		// 1 + nr.
		DataSet joined = builder.select(allFields(left.getRowMeta(), "l"), allFields(right.getRowMeta(), "r")).finish();
		RowMeta meta = x.getRowMeta();
		return joined.reduceGroup(OperatorDataSetX.flatMapRows(meta, (row, out) -> {
			Object[] l = new Object[nl];
			Object[] r = new Object[nr];
			for (int i = 0; i < nl; i++) {
				l[i] = row.get(i);
			}
			for (int i = 0; i < nr; i++) {
				r[i] = row.get(nl + 1 + i);
			}
			if (x.getFunc() != null) {
				// A side is passed as null when its marker is null. Testing the marker rather than
				// the fields keeps a real row whose fields are all null apart from a side that had
				// no row.
				RowX result = x.getFunc().join(row.get(nl) == null ? null : new RowX(l),
						row.get(nl + 1 + nr) == null ? null : new RowX(r));
				// A null result from the join function emits nothing for that joined row, so the
				// function can also filter.
				if (result != null) {
					out.add(result.values());
				}
			} else if (!x.getSelectFields().isEmpty()) {
				List<JoinSelectedField> fields = x.getSelectFields();
				Object[] values = new Object[fields.size()];
				for (int i = 0; i < values.length; i++) {
					JoinSelectedField f = fields.get(i);
					// Each selected field names its side and a position in that side's original
					// field order, which is the order of the l and r arrays.
					values[i] = f.left ? l[f.fieldIndex] : r[f.fieldIndex];
				}
				out.add(values);
			} else {
				// Without a function or a selection, the output is the left fields followed by the
				// right fields, with both markers dropped.
				Object[] values = new Object[nl + nr];
				System.arraycopy(l, 0, values, 0, nl);
				System.arraycopy(r, 0, values, nl, nr);
				out.add(values);
			}
		}));
	}

	/**
	 * Renames each field to the prefix plus its position (l0, r1, ...) so that fields sharing a
	 * name on both sides cannot clash. Adds a constant-1 marker column last. The backticks quote
	 * the original names.
	 */
	private static String[] allFields(RowMeta meta, String prefix) {
		String[] names = meta.getFieldNames();
		String[] fields = new String[names.length + 1];
		for (int i = 0; i < names.length; i++) {
			fields[i] = "`" + names[i] + "` AS " + prefix + i;
		}
		fields[names.length] = "1 AS " + prefix + "_mark";
		return fields;
	}

	private static DataSet coGroup(CoGroupDataSetX x, DataSet left, DataSet right, Algo algo) {
		List<Tuple2<String, String>> on = x.getOnList();
		// The LinkedHashMap keeps groups in first-seen order: keys from the left in their order,
		// then keys found only on the right.
		Map<ArrayKey, List<List<RowX>>> groups = new LinkedHashMap<>();
		collect(left, on, true, groups);
		collect(right, on, false, groups);
		DataSetBuilder builder = algo.createDataSetBuilder(x.getRowMeta());
		// Every key gets exactly one call. A key present on one side only gets an empty list for
		// the other side.
		for (List<List<RowX>> sides : groups.values()) {
			x.getFunc().coGroup(sides.get(0), sides.get(1), row -> builder.append(row.values()));
		}
		return builder.build();
	}

	private static void collect(DataSet ds, List<Tuple2<String, String>> on, boolean left,
			Map<ArrayKey, List<List<RowX>>> groups) {
		RowMeta meta = ds.getRowMeta();
		int[] keys = new int[on.size()];
		for (int i = 0; i < keys.length; i++) {
			// Key columns are found by name, t1 on the left and t2 on the right, so the i-th names
			// of both sides form one key position.
			keys[i] = meta.getFieldIndex(left ? on.get(i).t1 : on.get(i).t2);
		}
		try {
			for (Row row : ds) {
				Object[] key = new Object[keys.length];
				for (int i = 0; i < keys.length; i++) {
					key[i] = normalize(row.get(keys[i]));
				}
				// Each key holds two lists, index 0 for left rows and 1 for right rows. The outer
				// list is fixed, but the inner lists grow as rows arrive.
				List<List<RowX>> sides = groups.computeIfAbsent(new ArrayKey(key), k -> List.of(new ArrayList<>(), new ArrayList<>()));
				sides.get(left ? 0 : 1).add(RowConvert.toRowX(meta, row));
			}
		} finally {
			// The input is closed even if reading or conversion throws, since this loop is the
			// only reader of that DataSet.
			ds.close();
		}
	}

	/**
	 * Numbers equal by value make equal keys.
	 */
	private static Object normalize(Object v) {
		// Integer 5, Short 5 and Long 5 all become Long 5. Boxed numbers of different types are
		// never equal to each other, so they could not otherwise share a key.
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			return ((Number) v).longValue();
		} else if (v instanceof BigDecimal || v instanceof Double) {
			// A Double goes through BigDecimal.valueOf, which uses its shortest decimal text, so
			// 2.5 becomes 2.5 rather than a long binary expansion.
			BigDecimal d = v instanceof Double ? BigDecimal.valueOf((Double) v) : (BigDecimal) v;
			d = d.stripTrailingZeros();
			// After zeros are stripped, a whole value that fits in a long becomes Long. Double 2.0
			// and BigDecimal 2.00 both give 2L. BigDecimal 100.00 strips to 1E+2 with scale -2 and
			// gives 100L. BigDecimal 2.50 stays BigDecimal 2.5. The bit-length test keeps
			// longValueExact from throwing.
			return d.scale() <= 0 && d.toBigInteger().bitLength() < 63 ? (Object) d.longValueExact() : d;
		}
		// Every other type, strings and null included, is used unchanged.
		return v;
	}
}
