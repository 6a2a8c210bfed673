package kd.bos.algox;

/**
 * Turns each row into any number of rows of its result row meta.
 */
public abstract class FlatMapFunction extends Function implements ResultAwarable {

	private static final long serialVersionUID = 1L;

	public abstract void flatMap(RowX row, Collector out);
}
