package kd.bos.script;

/**
 * A failure while defining, running or debugging scripts.
 */
public class ScriptException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ScriptException(String message) {
		super(message);
	}

	public ScriptException(Throwable cause) {
		super(cause);
	}
}
