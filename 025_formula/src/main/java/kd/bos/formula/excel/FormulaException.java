package kd.bos.formula.excel;

/**
 * Error of the formula engine: a formula that does not parse, a function or operator applied to
 * values it does not take, an unknown function.
 */
public class FormulaException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FormulaException(String message) {
		super(message);
	}

	public FormulaException(String message, Throwable cause) {
		super(message, cause);
	}

	public FormulaException(Throwable cause) {
		super(cause);
	}
}
