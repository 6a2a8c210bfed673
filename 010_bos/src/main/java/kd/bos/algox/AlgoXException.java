/*
 * Unchecked, so callers need not declare it; LocalJobClient rethrows it unchanged and wraps other
 * causes in it.
 */
package kd.bos.algox;

/**
 * An AlgoX job's unchecked error.
 */
public class AlgoXException extends RuntimeException {

	private static final long serialVersionUID = -5307938040549546427L;

	public AlgoXException(String message) {
		super(message);
	}

	public AlgoXException(String message, Throwable cause) {
		super(message, cause);
	}
}
