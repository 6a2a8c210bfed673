package kd.bos.xdb.xpm.metrics.action.merge;

/**
 * A query that needed no merge.
 */
public final class MergeNoneSpan {
	public static final MergeNoneSpan INSTANCE = new MergeNoneSpan();

	private MergeNoneSpan() {
	}

	@Override
	public String toString() {
		return "merge none";
	}
}
