package kd.bos.script.jsengine;

/**
 * An unchecked failure inside the script engine.
 */
public class KRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KRuntimeException(String message) {
		super(message);
	}

	public KRuntimeException(Throwable cause) {
		super(cause);
	}
}
