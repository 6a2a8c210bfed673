package kd.bos.algox;

/**
 * Combines the rows of a group into fewer rows of its result row meta ahead of a shuffle; run locally it sees each whole group.
 */
public abstract class GroupCombineFunction extends Function implements ResultAwarable {

	private static final long serialVersionUID = 1L;

	public abstract void combine(Iterable<RowX> values, Collector out);
}
