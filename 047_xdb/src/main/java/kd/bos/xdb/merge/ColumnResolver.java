package kd.bos.xdb.merge;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

/**
 * Finds the result column (from 0) of an ORDER BY or GROUP BY item: a select item with that
 * expression or alias, else a result column of that name.
 */
public final class ColumnResolver {
	private ColumnResolver() {
	}

	public static int resolve(String field, List<SQLSelectItem> selectItems, ResultSetMetaData md) throws SQLException {
		field = field.toLowerCase();
		Integer k = MergeManager.findSelectItemIndexByName(selectItems, field);
		if (k != null && k < md.getColumnCount()) {
			return k;
		}
		String name = field.substring(field.lastIndexOf('.') + 1);
		for (int i = 0; i < selectItems.size() && i < md.getColumnCount(); i++) {
			String alias = selectItems.get(i).getAlias();
			if (alias != null && alias.replace("\"", "").replace("`", "").equalsIgnoreCase(name)) {
				return i;
			}
		}
		for (int i = 1; i <= md.getColumnCount(); i++) {
			if (md.getColumnLabel(i).equalsIgnoreCase(name)) {
				return i - 1;
			}
		}
		throw new UnsupportedOperationException("The merge of sharded results needs column " + field + " in the select list.");
	}

	/**
	 * Orders values of one column: nulls first, numbers by value, others by their natural order.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}
}
