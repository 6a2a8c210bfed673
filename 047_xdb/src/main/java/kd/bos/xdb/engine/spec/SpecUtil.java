/*
 * Decides whether a statement needs the join-aware sharding path. Only selects qualify.
 * specSharding returns a ShardingJoin when an outer join puts a sharded table on its nullable
 * side, unless those tables all belong to one main-table family, or when any EXISTS subquery reads
 * a sharded table; otherwise it returns empty. A table counts as sharded when the provider returns
 * a config for its lowercased SQL text.
 */
package kd.bos.xdb.engine.spec;

import com.alibaba.druid.sql.ast.expr.SQLExistsExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.xdb.engine.spec.join.ShardingJoin;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.visitor.TableVisitor;

public class SpecUtil {

	public static Optional<SelfSharding> specSharding(StatementInfo stmtInfo, ShardingConfigProvider scp) {
		StatementType statementType = stmtInfo.getStatementType();
		switch (statementType) {
		case select:
			// When neither check holds, control falls through to default and the result is empty;
			// the EXISTS check runs only if the join check is false.
			if (withJoinXdbExcludeInner(stmtInfo, scp) || withExistsXdb(stmtInfo, scp)) {
				return Optional.of(new ShardingJoin(stmtInfo, scp));
			}
		default:
		}
		return Optional.empty();
	}

	/**
	 * True only if the nullable side of a LEFT, RIGHT or FULL outer join holds a sharded table. Inner
	 * joins never count.
	 */
	private static boolean withJoinXdbExcludeInner(StatementInfo stmtInfo, ShardingConfigProvider scp) {
		boolean isWithJoin = false;
		List<ShardingConfig> configs = new ArrayList<>(10);
		Set<String> mainConfigs = new HashSet<>(10);
		List<SQLJoinTableSource> joinTableSources = new ArrayList<>(10);
		// First pass: for each outer join, the root plain table of the preserved side is looked up
		// so its config can take part in the family check without setting isWithJoin. Joins nested
		// along that side are queued for the second pass.
		for (SQLJoinTableSource joinTableInfo : stmtInfo.getJoinTableInfos()) {
			joinTableSources.add(joinTableInfo);
			SQLTableSource tableSource = null;
			if (joinTableInfo.getJoinType().name.equals(SQLJoinTableSource.JoinType.LEFT_OUTER_JOIN.name)) {
				tableSource = getLeftJoinRootTableSource(joinTableInfo);
				collectLeftJoinTableSource(joinTableInfo,joinTableSources);
			} else if (joinTableInfo.getJoinType().name.equals(SQLJoinTableSource.JoinType.RIGHT_OUTER_JOIN.name)) {
				tableSource = getRightJoinRootTableSource(joinTableInfo);
				collectRightJoinTableSource(joinTableInfo,joinTableSources);
			}
			if (null != tableSource) {
				ShardingConfig tableConfig = scp.getConfig(tableSource.toString().toLowerCase());
				if (tableConfig != null) {
					configs.add(tableConfig);
				}
			}
		}
		for (SQLJoinTableSource joinTableInfo : joinTableSources) {
			SQLTableSource tableSource = null;
			// For a left join the right side is nullable, for a right join the left side, and for
			// a full join both sides.
			if (joinTableInfo.getJoinType().name.equals(SQLJoinTableSource.JoinType.LEFT_OUTER_JOIN.name)) {
				tableSource = joinTableInfo.getRight();
			} else if (joinTableInfo.getJoinType().name.equals(SQLJoinTableSource.JoinType.RIGHT_OUTER_JOIN.name)) {
				tableSource = joinTableInfo.getLeft();
			} else if (joinTableInfo.getJoinType().name.equals(SQLJoinTableSource.JoinType.FULL_OUTER_JOIN.name)) {
				// A full join has no preserved side, so every table in the whole join is checked.
				tableSource = joinTableInfo;
			}
			if (null != tableSource) {
				TableVisitor tv = TableVisitor.create();
				tableSource.accept(tv);
				for (SQLExprTableSource exp : tv.getTableSources()) {
					String tableName = exp.toString().toLowerCase();
					ShardingConfig tableConfig = scp.getConfig(tableName);
					if (tableConfig != null) {
						configs.add(tableConfig);
						isWithJoin = true;
					}
				}
			}
		}
		// 左关联和右关联的表为夫妻表时，则忽略
		if (isWithJoin) {
			boolean isFamily = false;
			// Main-table configs sort first (false before true), so each main table is registered
			// before children look up their parents. Example: a child C of main M found together
			// with M gives [M, C]; M adds m, C finds m, isFamily is true and the set holds one
			// name, so the join is ignored.
			configs.sort(Comparator.comparing((ShardingConfig config) -> !(config instanceof MainTableConfig)));
			for (ShardingConfig config : configs) {
				if (config instanceof MainTableConfig) {
					mainConfigs.add(config.getTable().toLowerCase());
					continue;
				}
				if (config instanceof ChildrenTableConfig) {
					ShardingConfig parent = ((ChildrenTableConfig) config).getParent();
					if (parent instanceof MainTableConfig) {
						// isFamily is overwritten by each child checked, so its final value comes
						// from the last child or grandchild in sorted order.
						isFamily = mainConfigs.contains(parent.getTable().toLowerCase());
						if (!isFamily) {
							mainConfigs.add(parent.getTable().toLowerCase());
						}
						continue;
					}
					// Only two levels are followed: a grandchild counts through its main
					// grandparent, and deeper chains leave both the set and isFamily unchanged.
					if (parent instanceof ChildrenTableConfig) {
						ShardingConfig grdParent = ((ChildrenTableConfig) parent).getParent();
						if (grdParent instanceof MainTableConfig) {
							isFamily = mainConfigs.contains(grdParent.getTable().toLowerCase());
							if (!isFamily) {
								mainConfigs.add(grdParent.getTable().toLowerCase());
							}
						}
					}
				}
			}
			// A lone main table with no children keeps isFamily false, so its join still counts.
			if (mainConfigs.size() == 1 && isFamily) {
				isWithJoin = false;
			}
		}
		return isWithJoin;
	}

	/**
	 * One visitor gathers the tables of every EXISTS subquery; the first table with a config
	 * returns true, and if none has one the method returns false.
	 */
	private static boolean withExistsXdb(StatementInfo stmtInfo, ShardingConfigProvider scp) {
		TableVisitor tv = TableVisitor.create();
		for (SQLExistsExpr existsExpr : stmtInfo.getExistsExprs()) {
			existsExpr.getSubQuery().accept(tv);
		}
		for (SQLExprTableSource exp : tv.getTableSources()) {
			String tableName = exp.toString().toLowerCase();
			if (scp.getConfig(tableName) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The left spine is followed through joins to a plain table. Anything else there yields
	 * null.
	 */
	private static SQLExprTableSource getLeftJoinRootTableSource(SQLJoinTableSource tableSource) {
		if (tableSource.getLeft() instanceof SQLExprTableSource) {
			return (SQLExprTableSource) tableSource.getLeft();
		} else if (tableSource.getLeft() instanceof SQLJoinTableSource) {
			return getLeftJoinRootTableSource((SQLJoinTableSource) tableSource.getLeft());
		}
		return null;
	}

	/**
	 * Mirrors the left-spine walk: follows right sides through joins to a plain table, else
	 * returns null.
	 */
	private static SQLExprTableSource getRightJoinRootTableSource(SQLJoinTableSource tableSource) {
		if (tableSource.getRight() instanceof SQLExprTableSource) {
			return (SQLExprTableSource) tableSource.getRight();
		} else if (tableSource.getRight() instanceof SQLJoinTableSource) {
			return getRightJoinRootTableSource((SQLJoinTableSource) tableSource.getRight());
		}
		return null;
	}

	/**
	 * Queues each join nested along the left spine, outermost first, and stops at the first side
	 * that is not a join.
	 */
	private static void collectLeftJoinTableSource(SQLJoinTableSource tableSource,List<SQLJoinTableSource> joinTableSources){
		if (tableSource.getLeft() instanceof SQLJoinTableSource) {
			SQLJoinTableSource joinTableSource = (SQLJoinTableSource) tableSource.getLeft();
			joinTableSources.add(joinTableSource);
			collectLeftJoinTableSource(joinTableSource,joinTableSources);
		}
	}

	private static void collectRightJoinTableSource(SQLJoinTableSource tableSource,List<SQLJoinTableSource> joinTableSources){
		if (tableSource.getRight() instanceof SQLJoinTableSource) {
			SQLJoinTableSource joinTableSource = (SQLJoinTableSource) tableSource.getRight();
			joinTableSources.add(joinTableSource);
			collectRightJoinTableSource(joinTableSource,joinTableSources);
		}
	}
}
