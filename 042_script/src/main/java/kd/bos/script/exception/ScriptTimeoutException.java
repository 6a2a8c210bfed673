package kd.bos.script.exception;

import kd.bos.script.ScriptException;

/**
 * A script ran longer than its context's timeout.
 */
public class ScriptTimeoutException extends ScriptException {
	private static final long serialVersionUID = 1L;

	public ScriptTimeoutException(String message) {
		super(message);
	}
}
