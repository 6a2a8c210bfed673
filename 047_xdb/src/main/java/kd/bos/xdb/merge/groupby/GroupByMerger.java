/*
 * Combines the shards' GROUP BY results into one set of groups. Each row's key is read from the
 * columns of the GROUP BY fields. The first row with a key becomes that group, and later rows with
 * the same key are folded into it column by column through aggregate. Columns with no aggregate
 * function keep the first row's value, and groups come out in the order their keys were first
 * seen.
 */
package kd.bos.xdb.merge.groupby;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.ColumnResolver;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.StreamMergeSet;
import kd.bos.xdb.merge.resultset.memory.MemoryMergeSet;
import kd.bos.xdb.merge.resultset.memory.Row;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;

/**
 * Groups the shards' grouped rows again: SUM and COUNT add up, MAX and MIN keep the extreme, other
 * columns keep the group's first value.
 */
public class GroupByMerger {
	private final StreamMergeSet ms;
	private final SelectFeature sf;

	public GroupByMerger(StreamMergeSet ms, SelectFeature sf, StatementInfo si, ShardingConfigProvider scp) {
		this.ms = ms;
		this.sf = sf;
	}

	public MergeSet merge(MergeFeatureSpan mspan) {
		mspan.addMergePath(getClass().getSimpleName());
		try {
			MemoryMergeSet m = MemoryMergeSet.of(ms);
			GroupByInfo gbi = sf.getGroupByInfo();
			List<SQLSelectItem> items = gbi.getSelectItems();
			int cols = m.getMetaData().getColumnCount();
			List<GroupByInfo.GroupByItem> groupItems = gbi.getGroupByItems();
			int[] keyCols = new int[groupItems.size()];
			for (int i = 0; i < keyCols.length; i++) {
				// Each GROUP BY field must map to a result column; ColumnResolver throws when it
				// is not selected.
				keyCols[i] = ColumnResolver.resolve(groupItems.get(i).getField(), items, m.getMetaData());
			}
			String[] aggs = new String[cols];
			// Only a select item whose expression is an aggregate call gets a function name. A
			// null entry means that column stays as the group's first row had it.
			for (int i = 0; i < cols && i < items.size(); i++) {
				if (items.get(i).getExpr() instanceof SQLAggregateExpr) {
					aggs[i] = ((SQLAggregateExpr) items.get(i).getExpr()).getMethodName().toUpperCase();
				}
			}
			// List keys compare element by element with equals, so key (1, 'a') from two shards
			// lands in one group. LinkedHashMap keeps first-seen order.
			Map<List<Object>, Row> groups = new LinkedHashMap<>();
			for (Row row : m.getRows()) {
				List<Object> key = new ArrayList<>(keyCols.length);
				for (int c : keyCols) {
					key.add(row.get(c));
				}
				Row g = groups.get(key);
				if (g == null) {
					groups.put(key, row);
					continue;
				}
				for (int i = 0; i < cols; i++) {
					if (aggs[i] != null) {
						// Folding happens in place on the group's first Row. For example, COUNT 3
						// from one shard and 4 from another leave 7 there.
						g.set(i, aggregate(aggs[i], g.get(i), row.get(i)));
					}
				}
			}
			List<Row> rows = new ArrayList<>(groups.values());
			for (Row r : rows) {
				// Called on every kept row, whether or not a later row was folded into it.
				r.finishSet();
			}
			m.setRows(rows);
			return m;
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	private static Object aggregate(String fn, Object a, Object b) {
		// A null on either side yields the other value, so SUM of null and 5 is 5, and a group
		// whose values are all null stays null.
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		switch (fn) {
		case "SUM":
		case "COUNT":
			// Adds the string forms through BigDecimal so values of different number classes can
			// be summed. When the first value is an Integer or Long, the sum comes back as a Long;
			// for example, Integer 3 plus Long 4 gives Long 7.
			BigDecimal s = new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
			if (a instanceof Long || a instanceof Integer) {
				return s.longValue();
			}
			return a instanceof BigDecimal ? s : (Object) s;
		case "MAX":
			// Ties keep the first value, here and for MIN. Nulls were already handled above, so
			// ColumnResolver.compare only sees two non-null values.
			return ColumnResolver.compare(a, b) >= 0 ? a : b;
		case "MIN":
			return ColumnResolver.compare(a, b) <= 0 ? a : b;
		default:
			throw new UnsupportedOperationException(BosRes.get("bos-xdb", "AggregateFunctionFactory_0", "不支持聚合函数:{0}", fn));
		}
	}
}
