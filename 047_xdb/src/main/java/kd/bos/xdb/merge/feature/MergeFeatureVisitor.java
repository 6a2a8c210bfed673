/*
 * Walks a parsed select statement once, at construction, and records in a SelectFeature what the
 * shard merge needs: distinct, union, aggregates, select items, group-by and order-by keys, and
 * limit. The feature is registered with the current metrics collector before the walk, so the
 * collector holds the same object that is being filled. The visitor also rewrites the limit in the
 * statement so that each shard returns every row the merged result could need.
 */
package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.KSQLTop;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLGroupingSetExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class MergeFeatureVisitor extends MySqlASTVisitorAdapter {

	private SelectFeature sf = new SelectFeature();

	public MergeFeatureVisitor(SQLSelectStatement stmt) {
		MetricsCollector.getCurrent().sqlFeature().setSelectFeature(sf);
		SQLSelectQuery query = stmt.getSelect().getQuery();
		if (query instanceof SQLSelectQueryBlock) {
			int distionOption = ((SQLSelectQueryBlock) query).getDistionOption();
			// 2: DISTINCT
			if (distionOption == 2) {
				sf.setDistinct();
			}
		} else if (query instanceof SQLUnionQuery) {
			sf.setUnion();
		}
		stmt.accept(this);
	}

	public SelectFeature getSelectFeature() {
		return sf;
	}

	public boolean visit(SQLLimit x) {
		parseTopAndResetOffset(x.getRowCount(), x.getOffset());
		return super.visit(x);
	}

	public boolean visit(KSQLTop x) {
		parseTopAndResetOffset(x.getRowCount(), x.getOffset());
		return super.visit(x);
	}

	/**
	 * Row count and offset must be integer literals. When there is an offset, the statement is
	 * changed so that each shard reads from row 0 up to offset plus length. For example, LIMIT 10
	 * OFFSET 20 becomes offset 0 with row count 30, while the feature keeps offset 20 and length
	 * 10 for the merge.
	 */
	private void parseTopAndResetOffset(SQLExpr rowCount, SQLExpr offset) {
		if (offset == null) {
			sf.setOffset(0);
			sf.setLength(Integer.parseInt(rowCount.toString()));
		} else {
			sf.setOffset(Integer.parseInt(offset.toString()));
			sf.setLength(Integer.parseInt(rowCount.toString()));
			((SQLIntegerExpr) offset).setNumber(0);
			((SQLIntegerExpr) rowCount).setNumber(sf.getOffset() + sf.getLength());
		}
	}

	public boolean visit(SQLOrderBy x) {
		List<SQLSelectOrderByItem> items = x.getItems();
		sf.setOrderByInfo(new OrderByInfo(items, sf.getSelectItems()));
		return super.visit(x);
	}

	public boolean visit(SQLSelectGroupByClause x) {
		sf.setGroupByInfo(new GroupByInfo(x, sf.getSelectItems()));
		return super.visit(x);
	}

	public boolean visit(SQLGroupingSetExpr x) {
		throw new UnsupportedOperationException(BosRes.get("bos-xdb", "MergeFeatureVisitor_0", "请增加对表达式的处理:{0} ", x));
	}

	/**
	 * Aggregates are accepted only directly as a select item. AVG is rejected because per-shard
	 * averages cannot be combined into the overall average.
	 */
	public boolean visit(SQLAggregateExpr x) {
		if (!(x.getParent() instanceof SQLSelectItem)) {
			throw new UnsupportedOperationException(BosRes.get("bos-xdb", "MergeFeatureVisitor_1", "聚合列不支持表达式:{0} ", x.getParent()));
		}
		if ("AVG".equals(x.getMethodName().toUpperCase())) {
			throw new UnsupportedOperationException(BosRes.get("bos-xdb", "MergeFeatureVisitor_2", "分片不支持聚合函数:{0} ", x));
		}
		if (!sf.hasAggregate()) {
			sf.setHasAggregate();
		}
		return super.visit(x);
	}

	/**
	 * Appends to the feature's own list, which GroupByInfo and OrderByInfo also see through their
	 * read-only views.
	 */
	public boolean visit(SQLSelectItem x) {
		sf.getSelectItems().add(x);
		return super.visit(x);
	}
}
