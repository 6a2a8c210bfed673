package kd.bos.algox;

/**
 * Turns each row into one row of its result row meta.
 */
public abstract class MapFunction extends Function implements ResultAwarable {

	private static final long serialVersionUID = 1L;

	public abstract RowX map(RowX row);
}
