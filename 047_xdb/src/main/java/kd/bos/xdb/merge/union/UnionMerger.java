package kd.bos.xdb.merge.union;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.engine.UnionType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.distinct.DistinctMerger;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.MergedResultSet;
import kd.bos.xdb.merge.resultset.StreamMergeSet;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;

/**
 * Chains the merged results of the UNION branches; a plain UNION (not ALL) drops repeated rows among
 * the branches up to it, as the UNIONs read from left to right.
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
			// How many leading branches the last plain UNION joins
			int distinct = 0;
			for (int i = 0; i < branches.length; i++) {
				Pair<ShardingResult, ResultSet> p = rss.get(i);
				branches[i] = branchMerger.merge(p);
				if (p.getKey().getUnionType() == UnionType.UNION) {
					distinct = i + 2;
				}
			}
			ResultSet[] rest = branches;
			if (distinct > 0) {
				MergeSet unioned = new DistinctMerger(new StreamMergeSet(Arrays.copyOf(branches, distinct)), null).merge(mspan);
				// the UNION ALL branches after it keep their rows
				rest = Arrays.copyOfRange(branches, distinct - 1, branches.length);
				rest[0] = new MergedResultSet(unioned, branches[0].getMetaData());
			}
			return new StreamMergeSet(rest);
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
