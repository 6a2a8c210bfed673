package kd.bos.xdb.merge.union;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.engine.UnionType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.distinct.DistinctMerger;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.StreamMergeSet;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;

/**
 * Chains the merged results of the UNION branches; a plain UNION (not ALL) drops repeated rows.
 */
public class UnionMerger {
	private final List<Pair<ShardingResult, ResultSet>> rss;
	private final BranchMerger branchMerger;

	public UnionMerger(List<Pair<ShardingResult, ResultSet>> rss, BranchMerger branchMerger) {
		this.rss = rss;
		this.branchMerger = branchMerger;
	}

	public MergeSet merge(MergeFeatureSpan mspan) {
		try {
			ResultSet[] branches = new ResultSet[rss.size()];
			boolean distinct = false;
			for (int i = 0; i < branches.length; i++) {
				Pair<ShardingResult, ResultSet> p = rss.get(i);
				branches[i] = branchMerger.merge(p);
				distinct |= p.getKey().getUnionType() == UnionType.UNION;
			}
			MergeSet ms = new StreamMergeSet(branches);
			if (distinct) {
				ms = new DistinctMerger(ms, null).merge(mspan);
			}
			return ms;
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Merges the shard results of one branch.
	 */
	@FunctionalInterface
	public interface BranchMerger {
		ResultSet merge(Pair<ShardingResult, ResultSet> branch) throws SQLException;
	}
}
