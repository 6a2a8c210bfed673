/*
 * Records, in order, the merge steps that sharded query results went through, plus the select's
 * limit when one was given.
 */
package kd.bos.xdb.xpm.metrics.action.merge;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.merge.feature.SelectFeature;

/**
 * The mergers a query's shard results went through.
 */
public class MergeFeatureSpan {
	/**
	 * One shared instance ignores every added path, so callers can record paths unconditionally
	 * and nothing accumulates.
	 */
	private static final MergeFeatureSpan BLACK_HOLE = new MergeFeatureSpan(null) {
		@Override
		public void addMergePath(String path) {
		}
	};
	private final SelectFeature selectFeature;
	private final List<String> paths = new ArrayList<>(4);

	public MergeFeatureSpan(SelectFeature selectFeature) {
		this.selectFeature = selectFeature;
	}

	/**
	 * A span that records nothing, for when metrics are off.
	 */
	public static MergeFeatureSpan blackHole() {
		return BLACK_HOLE;
	}

	public void addMergePath(String path) {
		paths.add(path);
	}

	public List<String> getMergePaths() {
		return paths;
	}

	@Override
	public String toString() {
		// With paths [a, b], offset 0 and length 10 this prints merge[a, b] limit 0,10. Without a
		// select feature the limit part is left off.
		return "merge" + paths + (selectFeature == null ? "" : " limit " + selectFeature.getOffset() + ',' + selectFeature.getLength());
	}
}
