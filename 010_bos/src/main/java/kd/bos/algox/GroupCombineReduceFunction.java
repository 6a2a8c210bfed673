package kd.bos.algox;

/**
 * A group reduce with a combine step: combine makes partial rows of a group, reduce the result from them.
 */
public abstract class GroupCombineReduceFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Rows of the source row meta, which reduce then takes.
	 */
	public abstract void combine(Iterable<RowX> values, Collector out);
}
