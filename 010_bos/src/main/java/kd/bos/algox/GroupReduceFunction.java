package kd.bos.algox;

/**
 * Turns the rows of a group (or of the whole DataSetX) into rows of its result row meta; the values may be read once.
 */
public abstract class GroupReduceFunction extends Function implements ResultAwarable {

	private static final long serialVersionUID = 1L;

	public abstract void reduce(Iterable<RowX> values, Collector out);
}
