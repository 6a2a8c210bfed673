package kd.bos.script.exception;

import kd.bos.script.ScriptException;

/**
 * A script executed more instructions than its context allows.
 */
public class ScriptCPUAbuseException extends ScriptException {
	private static final long serialVersionUID = 1L;

	public ScriptCPUAbuseException(String message) {
		super(message);
	}
}
