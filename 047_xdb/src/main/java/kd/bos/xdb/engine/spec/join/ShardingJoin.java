/*
 * Rewrites a parsed SELECT so that tables it must read whole become derived tables. rewrite first
 * collects every table source under the nullable side of each outer join, both sides of a FULL
 * join, and each EXISTS subquery. It then replaces each collected table that has an enabled
 * sharding config with a subquery that unions its sharding tables, aliased like the original.
 * Tables without an enabled config stay as they are. The StatementInfo passed in supplies the
 * joins and EXISTS expressions of the statement being changed.
 */
package kd.bos.xdb.engine.spec.join;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.druid.sql.ast.expr.SQLExistsExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionOperator;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.parser.SQLExprParser;

import kd.bos.xdb.engine.spec.SelfSharding;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.TableVisitor;

/**
 * An outer join whose nullable side, or an EXISTS subquery, reads a sharded table: that table must
 * be read whole, whatever index the driving rows are routed to. Each such table becomes the UNION
 * ALL of its existing sharding tables (the prototype when there is none).
 */
public class ShardingJoin implements SelfSharding {
	private final StatementInfo stmtInfo;
	private final ShardingConfigProvider scp;

	public ShardingJoin(StatementInfo stmtInfo, ShardingConfigProvider scp) {
		this.stmtInfo = stmtInfo;
		this.scp = scp;
	}

	@Override
	public void rewrite() {
		List<SQLExprTableSource> whole = new ArrayList<>();
		// LEFT keeps all left rows, so the right side may go unmatched; RIGHT is the reverse, and
		// FULL makes both sides nullable. Inner joins add nothing.
		for (SQLJoinTableSource join : stmtInfo.getJoinTableInfos()) {
			SQLTableSource nullable = null;
			if (join.getJoinType() == SQLJoinTableSource.JoinType.LEFT_OUTER_JOIN) {
				nullable = join.getRight();
			} else if (join.getJoinType() == SQLJoinTableSource.JoinType.RIGHT_OUTER_JOIN) {
				nullable = join.getLeft();
			} else if (join.getJoinType() == SQLJoinTableSource.JoinType.FULL_OUTER_JOIN) {
				collect(join.getLeft(), whole);
				nullable = join.getRight();
			}
			if (nullable != null) {
				collect(nullable, whole);
			}
		}
		for (SQLExistsExpr exists : stmtInfo.getExistsExprs()) {
			// Every table source that TableVisitor reports inside the EXISTS subquery is
			// collected.
			collect(exists.getSubQuery(), whole);
		}
		for (SQLExprTableSource ts : whole) {
			TableInfo ti = new TableInfo(ts);
			ShardingConfig c = scp.getConfig(ti.getTable());
			if (c == null || !c.isEnabled()) {
				continue;
			}
			c.getShardingStrategy().ensureTableInited();
			// The strategy is initialised before its sharding tables are listed. An empty list
			// falls back to the prototype table, so the subquery always has at least one branch.
			String[] tables = c.getShardingStrategy().getAllShardingTables(true);
			SQLSelectQuery union = null;
			if (tables.length == 0) {
				tables = new String[] { kd.bos.xdb.tablemanager.TableName.of(ti.getTable()).getPrototypeTable() };
			}
			for (String t : tables) {
				SQLSelectQueryBlock qb = new SQLSelectQueryBlock();
				qb.addSelectItem(new SQLAllColumnExpr());
				qb.setFrom(new SQLExprTableSource(new SQLExprParser(t).expr()));
				// Branches chain to the left. For example, t0, t1, t2 give ((select * from t0
				// union all select * from t1) union all select * from t2).
				union = union == null ? qb : new SQLUnionQuery(union, SQLUnionOperator.UNION_ALL, qb);
			}
			// The derived table takes the original alias, or the logical table name when there is
			// none, so outer column references still resolve.
			SQLSubqueryTableSource sub = new SQLSubqueryTableSource(new SQLSelect(union),
					ti.getAlias() == null ? ti.getTable() : ti.getAlias());
			// The subquery takes the table's place in its join or as the query block's FROM; a
			// table with any other parent is left unchanged.
			if (ts.getParent() instanceof SQLJoinTableSource) {
				((SQLJoinTableSource) ts.getParent()).replace(ts, sub);
			} else if (ts.getParent() instanceof SQLSelectQueryBlock) {
				((SQLSelectQueryBlock) ts.getParent()).setFrom(sub);
			}
		}
	}

	private static void collect(com.alibaba.druid.sql.ast.SQLObject x, List<SQLExprTableSource> into) {
		// Appends the table sources TableVisitor reports for x, in the order it gives them.
		TableVisitor tv = TableVisitor.create();
		x.accept(tv);
		into.addAll(tv.getTableSources());
	}
}
