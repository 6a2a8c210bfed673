/*
 * Feeds a MergeSet or a JDBC ResultSet into an Algo DataSet and then reads it one row at a time.
 * Each column becomes a field named by a positional alias, and colAlaisMap maps lower-case column
 * names to those aliases. Group-by and order-by requests that name source columns are translated
 * through it before they reach the data set. Each transform swaps ds for a derived data set, and
 * next()/getRow() read whichever ds is current.
 */
package kd.bos.xdb.merge.resultset.dataset;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bundle.BosRes;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.resultset.MergeSet;

public class DataSetRowSet {
	private ResultSetMetaData md;

	private DataSet ds;
	private Row curRow;
	/**
	 * <colName,colIndex>
	 */
	private Map<String, Integer> colIndexMap = new HashMap<>(16);

	/**
	 * <colName,aliasName>
	 */
	private Map<String, String> colAlaisMap = new HashMap<>(16);
	/**
	 * The alias is this prefix plus the zero-based column position, so the third column's field is
	 * this prefix followed by "2".
	 */
	private static final String ALAIS_PREFIX = "myalais_";

	public DataSetRowSet(MergeSet ms) throws SQLException {
		this(ms, -1);
	}

	public DataSetRowSet(MergeSet ms, int fetchSize) throws SQLException {
		this.md = ms.getMetaData();
		String algoKey = getClass().toString();
		// getRowMeta reads md, so md must be set first; it also fills colAlaisMap as a side
		// effect.
		RowMeta rowMeta = getRowMeta();
		for (int i = 0; i < md.getColumnCount(); i++) {
			// JDBC column numbers start at 1, while the stored indexes start at 0.
			colIndexMap.put(md.getColumnName(i + 1).toLowerCase(), i);
		}

		MergSetIterator iterator = new MergSetIterator(ms);

		ds = Algo.create(algoKey).createDataSet(iterator, rowMeta);

		// A positive fetchSize keeps only the first fetchSize rows; zero or a negative value means
		// no limit.
		if (fetchSize > 0) {
			ds = ds.range(0, fetchSize);
		}
	}

	public DataSetRowSet(ResultSet rs) throws SQLException {
		this(rs, -1);
	}

	public DataSetRowSet(ResultSet rs, int fetchSize) throws SQLException {
		this.md = rs.getMetaData();
		String algoKey = getClass().toString();
		RowMeta rowMeta = getRowMeta();
		for (int i = 0; i < md.getColumnCount(); i++) {
			colIndexMap.put(md.getColumnName(i + 1).toLowerCase(), i);
		}

		ds = Algo.create(algoKey).createDataSet(rs, rowMeta);
		if (fetchSize > 0) {
			ds = ds.range(0, fetchSize);
		}
	}

	public Map<String, Integer> getColumnIndexMap() {
		return colIndexMap;
	}

	private RowMeta getRowMeta() {
		try {
			// For a column "Amount" at JDBC position 2, the alias map gets "amount" mapped to the
			// prefix plus "1". If two columns share a lower-case name, the later one's alias
			// overwrites the earlier one.
			Field[] fields = new Field[md.getColumnCount()];
			for (int i = 0; i < fields.length; i++) {
				int sqlType = md.getColumnType(i + 1);
				String name = md.getColumnName(i + 1).toLowerCase();
				String alais = ALAIS_PREFIX + i;
				colAlaisMap.put(name, ALAIS_PREFIX + i);
				fields[i] = new Field(alais, DataType.fromSqlType(sqlType), true);
			}
			return new RowMeta(fields);
		} catch (SQLException e) {
			// The constructors call this helper, so a metadata failure surfaces as an unchecked
			// AlgoException rather than a SQLException.
			throw new AlgoException(e);
		}
	}

	public boolean next() {
		// When nothing is left, curRow keeps the last row that was read.
		boolean hasNest = ds.hasNext();
		if (hasNest) {
			curRow = ds.next();
		}
		return hasNest;
	}

	public Row getRow() {
		return curRow;
	}

	public void close() {
		if (ds != null) {
			ds.close();
		}
	}

	public ResultSetMetaData getMetaData() {
		return md;
	}

	public void distinct() {
		ds = ds.distinct();
	}

	public void groupBy(GroupByInfo gbi) {
		// Aggregates are matched to fields by position: fieldIndex counts every select item,
		// aggregate or not. So for "select a, SUM(b)", the sum is applied to the prefix plus "1".
		String[] groupByFields = getGropByFields(gbi);
		GroupbyDataSet gds = ds.groupBy(groupByFields);

		int fieldIndex = 0;
		for (SQLSelectItem selectItem : gbi.getSelectItems()) {
			SQLExpr expr = selectItem.getExpr();
			if (expr instanceof SQLAggregateExpr) {
				String aggFunc = ((SQLAggregateExpr) expr).getMethodName();
				String aggFuncField = ALAIS_PREFIX + fieldIndex;
				if ("SUM".equalsIgnoreCase(aggFunc)) {
					gds = gds.sum(aggFuncField);
				} else if ("MAX".equalsIgnoreCase(aggFunc)) {
					gds = gds.max(aggFuncField);
				} else if ("MIN".equalsIgnoreCase(aggFunc)) {
					gds = gds.min(aggFuncField);
				} else if ("COUNT".equalsIgnoreCase(aggFunc)) {
					// COUNT is mapped to a sum, so count values already in the column are added
					// together per group.
					gds = gds.sum(aggFuncField);
				} else {
					// Any aggregate other than SUM, MAX, MIN and COUNT is rejected with an
					// exception.
					throw new UnsupportedOperationException(
							BosRes.get("bos-xdb", "AggregateFunctionFactory_0", "不支持聚合函数:{0}", aggFunc));
				}
			}
			fieldIndex++;
		}

		// finish() yields the grouped data set, and it replaces ds for all later reads.
		ds = gds.finish();
	}

	public void orderBy(OrderByInfo obi) {

		String[] orderByFields = getOrderByFields(obi);
		ds = ds.orderBy(orderByFields);
	}

	private String[] getOrderByFields(OrderByInfo obi) {
		List<OrderByInfo.OrderByItem> items = obi.getOrderByItems();
		String[] orderByFields = new String[items.size()];

		for (int i = 0; i < items.size(); i++) {
			// Each item's text is split at its last space: the part before is looked up as a
			// column name and the suffix is kept. So "amount desc" becomes the alias plus " desc".
			// Text with no space is looked up whole. Lookups match only the lower-case keys, and
			// an unknown name yields null.
			String item = items.get(i).toString().trim();
			int sp = item.lastIndexOf(' ');
			orderByFields[i] = sp < 0 ? colAlaisMap.get(item)
					: colAlaisMap.get(item.substring(0, sp).trim()) + item.substring(sp);
		}
		return orderByFields;
	}

	private String[] getGropByFields(GroupByInfo gbi) {
		List<GroupByInfo.GroupByItem> groupByItems = gbi.getGroupByItems();
		int size = groupByItems.size();
		String[] groupByFields = new String[size];
		for (int i = 0; i < size; i++) {
			// Group keys go through the same name-to-alias lookup; an unknown field yields null.
			groupByFields[i] = colAlaisMap.get(groupByItems.get(i).getField());
		}
		return groupByFields;
	}

}
