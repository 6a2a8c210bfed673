/*
 * Holds the ORDER BY keys of a select as OrderByItems, each with its expression, lower-cased text
 * and direction, plus a read-only view of the select items.
 */
package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLOrderingSpecification;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderByInfo {

	public static class OrderByItem {
		private String field;
		private SQLExpr expr;
		private boolean asc;

		public OrderByItem(SQLExpr expr, String field, boolean asc) {
			this.expr = expr;
			this.field = field.toLowerCase();
			this.asc = asc;
		}

		public SQLExpr getExpr() {
			return expr;
		}

		public String getField() {
			return field;
		}

		public boolean isAsc() {
			return asc;
		}

		@Override
		public String toString() {
			return field + (asc ? " asc" : " desc");
		}
	}

	private List<OrderByItem> items = new ArrayList<>(16);
	private List<SQLSelectItem> selectItems;

	/**
	 * Package-private; the feature visitor builds it from the parsed ORDER BY items. The key list
	 * is made read-only after it is filled, and selectItems stays a view of the caller's list.
	 */
	OrderByInfo(List<SQLSelectOrderByItem> items, List<SQLSelectItem> selectItems) {
		for (SQLSelectOrderByItem item : items) {
			String field = item.getExpr().toString();
			boolean asc = item.getType() != SQLOrderingSpecification.DESC;//未指定排序方式时按升序
			this.items.add(new OrderByItem(item.getExpr(), field, asc));
		}
		this.items = Collections.unmodifiableList(this.items);
		this.selectItems = Collections.unmodifiableList(selectItems);
	}

	public List<OrderByItem> getOrderByItems() {
		return items;
	}

	public List<SQLSelectItem> getSelectItems() {
		return selectItems;
	}

	/**
	 * The keys are left unchanged; only the select item list is replaced, again as a read-only
	 * view.
	 */
	public void setSelectItems(List<SQLSelectItem> selectItems) {
		this.selectItems = Collections.unmodifiableList(selectItems);
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
