package kd.bos.algo;

/**
 * The dataset engine's unchecked error.
 */
public class AlgoException extends RuntimeException {

	private static final long serialVersionUID = 2514862466823127337L;

	public AlgoException(String message) {
		super(message);
	}

	public AlgoException(Throwable cause) {
		super(cause);
	}

	public AlgoException(String message, Throwable cause) {
		super(message, cause);
	}

	public AlgoException(Throwable cause, String message) {
		super(message, cause);
	}

	/**
	 * The message is String.format(format, args).
	 */
	public static AlgoException create(String format, Object... args) {
		return new AlgoException(String.format(format, args));
	}

	/**
	 * An AlgoException is returned as it is; anything else is wrapped.
	 */
	public static AlgoException wrap(Throwable t) {
		if (t instanceof AlgoException) {
			return (AlgoException) t;
		}
		return new AlgoException(t.getMessage(), t);
	}
}
