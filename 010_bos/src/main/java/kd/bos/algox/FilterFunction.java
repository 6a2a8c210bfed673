package kd.bos.algox;

/**
 * Keeps the rows it tests true.
 */
public abstract class FilterFunction extends Function {

	private static final long serialVersionUID = 1L;

	public abstract boolean test(RowX row);
}
