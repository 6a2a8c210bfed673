/*
 * Holds the GROUP BY keys of a select as GroupByItems, each keeping its expression and its
 * lower-cased text, together with a read-only view of the select items.
 */
package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.bundle.BosRes;

public class GroupByInfo {

	public static class GroupByItem {
		private String field;
		private SQLExpr expr;

		/**
		 * Accepts only plain columns, qualified columns and function calls; any other expression
		 * throws UnsupportedOperationException with a localized message.
		 */
		public GroupByItem(SQLExpr expr) {
			if (expr instanceof SQLIdentifierExpr) {
				this.field = expr.toString().toLowerCase();
			} else if (expr instanceof SQLPropertyExpr) {
				this.field = expr.toString().toLowerCase();
			} else if (expr instanceof SQLMethodInvokeExpr) {
				this.field = expr.toString().toLowerCase();
			} else {
				throw new UnsupportedOperationException(BosRes.get("bos-xdb", "GroupByInfo_0", "group by不支持表达式:{0}", expr));
			}
			this.expr = expr;
		}

		public String getField() {
			return field;
		}

		public SQLExpr getExpr() {
			return expr;
		}

		@Override
		public String toString() {
			return expr.toString();
		}
	}

	private List<GroupByItem> items = new ArrayList<>();
	private List<SQLSelectItem> selectItems;

	public GroupByInfo(List<SQLSelectItem> selectItems) {
		this(null, selectItems);
	}

	/**
	 * A null clause yields an empty key list, which the aggregate-without-GROUP-BY case relies on
	 * to treat all rows as one group. Both lists are wrapped read-only, and selectItems stays a
	 * view of the caller's list.
	 */
	public GroupByInfo(SQLSelectGroupByClause sggc, List<SQLSelectItem> selectItems) {
		if (sggc != null) {
			for (SQLExpr expr : sggc.getItems()) {
				items.add(new GroupByItem(expr));
			}
		}
		this.items = Collections.unmodifiableList(items);
		this.selectItems = Collections.unmodifiableList(selectItems);
	}

	public List<GroupByItem> getGroupByItems() {
		return items;
	}

	public List<SQLSelectItem> getSelectItems() {
		return selectItems;
	}
}
