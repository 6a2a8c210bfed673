/*
 * Combines the result sets that several shards return for one query into a single ResultSet. merge
 * is the main path. A single result set passes through with only its offset handled, while several
 * are streamed together and, for a select, sent through group-by, order-by, distinct and limit
 * stages chosen from the SelectFeature. union runs merge on each branch's result set and then
 * joins the branches. Both record the merge time when performance metrics are enabled.
 */
package kd.bos.xdb.merge;

import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.merge.distinct.DistinctMerger;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.groupby.GroupByMerger;
import kd.bos.xdb.merge.limit.LimitMerger;
import kd.bos.xdb.merge.orderby.OrderByMerger;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.MergedResultSet;
import kd.bos.xdb.merge.resultset.SkipResultSet;
import kd.bos.xdb.merge.resultset.StreamMergeSet;
import kd.bos.xdb.merge.union.UnionMerger;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;
import kd.bos.xdb.xpm.metrics.action.merge.MergeNoneSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public final class MergeManager {

	/**
	 * Needs at least one pair, because both the metric span and the column metadata come from the
	 * first pair. Each branch is merged on its own, with its own statement info and select
	 * feature, before UnionMerger joins them.
	 */
	public static ResultSet union(ShardingConfigProvider scp, List<Pair<ShardingResult, ResultSet>> rss, SQLSelectStatement parentStmt, MetricsCollector mc) throws SQLException {
		long ts = System.currentTimeMillis();
		MergeFeatureSpan mspan;
		if (mc.isActionMetricEnabled()) {
			mspan = new MergeFeatureSpan(rss.get(0).getKey().getSelectFeature());
			mspan.addMergePath(UnionMerger.class.getSimpleName());
			mc.actionMetric().stat(mspan);
		} else {
			mspan = MergeFeatureSpan.blackHole();
		}
		MergeSet ms = new UnionMerger(rss, pair->{
			ShardingResult sr = pair.getKey();
			StatementInfo si = sr.getStatementInfo();
			return merge(scp, si, null, new ResultSet[] {pair.getValue()}, sr.getSelectFeature(), mc);
		}).merge(mspan);
		if (mc.isPerformanceMetricEnabled()) {
			mc.performanceMetric().setMergeSpent(System.currentTimeMillis() - ts);
		}
		return new MergedResultSet(ms, rss.get(0).getValue().getMetaData());
	}

	public static ResultSet merge(ShardingConfigProvider scp, StatementInfo si, AutoCloseable onClose, ResultSet[] rss, SelectFeature sf, MetricsCollector mc) throws SQLException {
		long ts = System.currentTimeMillis();
		ResultSet rs;
		// With one result set nothing is merged. Only the feature's offset is applied, because the
		// visitor sets the statement's own offset to zero when it records the offset.
		if (rss.length == 1) {
			if (mc.isPerformanceMetricEnabled() && mc.sqlFeature().isSharding()) {
				mc.actionMetric().stat(MergeNoneSpan.INSTANCE);
			}
			rs = rss[0];
			if (sf != null && sf.hasLimit()) {
				rs = new SkipResultSet(rs, sf.getOffset());
			}
		} else {
			MergeSet ms = new StreamMergeSet(rss);
			// Feature-driven stages apply only to select statements; any other statement type gets
			// the plain stream of all result sets.
			if (si != null && si.getStatementType() == StatementType.select) {
				SQLSelectStatement stmt = (SQLSelectStatement)si.getSQLStatement();
				MergeFeatureSpan mspan;
				if (mc.isPerformanceMetricEnabled()) {
					mspan = new MergeFeatureSpan(sf);
					mspan.addMergePath(StreamMergeSet.class.getSimpleName());
					mc.actionMetric().stat(mspan);
				} else {
					mspan = MergeFeatureSpan.blackHole();
				}
				ms = doMerge(ms, scp, si, stmt, sf, mspan);
			} else if (mc.isPerformanceMetricEnabled()) {
				mc.actionMetric().stat(MergeNoneSpan.INSTANCE);
			}
			rs = new MergedResultSet(ms, rss[0].getMetaData());
		}
		if (mc.isPerformanceMetricEnabled()) {
			mc.performanceMetric().setMergeSpent(System.currentTimeMillis() - ts);
		}
		// The result is wrapped together with onClose, which is null when called from union. Any
		// non-SQL exception is rethrown as an SQLException to fit the declared signature.
		try {
			return wrapCloseResultSet(rs, onClose);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw new SQLException(e);
			}
		}
	}

	/**
	 * The stages run in a fixed order: grouping, then ordering, then distinct, with limit last so
	 * that it counts the final rows. The cast to StreamMergeSet holds because grouping is the
	 * first stage, so ms is still the stream built in merge.
	 */
	private static MergeSet doMerge(MergeSet ms, ShardingConfigProvider scp, StatementInfo si, SQLSelectStatement stmt, SelectFeature sf, MergeFeatureSpan mspan) {
		if (sf.hasGroupBy()) {
			ms = new GroupByMerger((StreamMergeSet)ms, sf, si, scp).merge(mspan);
		} else if (sf.hasAggregate()) {
			sf.setGroupByInfo(new GroupByInfo(sf.getSelectItems()));
			ms = new GroupByMerger((StreamMergeSet)ms, sf, si, scp).merge(mspan);
		}
		if (sf.hasOrderBy()) {
			ms = new OrderByMerger(ms, sf).merge(mspan);
		}
		if (sf.hasDistinct()) {
			ms = new DistinctMerger(ms, sf).merge(mspan);
		}
		if (sf.hasLimit()) {
			ms = new LimitMerger(ms, sf).merge(mspan);
		}
		return ms;
	}

	private static ResultSet wrapCloseResultSet(ResultSet rs, AutoCloseable onClose) throws Exception {
		return new WrapCloseResultSet(rs, onClose);
	}

	/**
	 * Compares the lower-cased text of each select expression with name exactly, so name must
	 * already be lower case. For example, items t.ID and NAME with name "name" give 1. Returns
	 * null, not -1, when nothing matches.
	 */
	public static Integer findSelectItemIndexByName(List<SQLSelectItem> selectItems, String name) {
		int k = 0;
		for (SQLSelectItem item : selectItems) {
			String selectName = item.getExpr().toString().toLowerCase();
			if (selectName.equals(name)) {
				return k;
			}
			k++;
		}
		return null;
	}
}
