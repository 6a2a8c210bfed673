package kd.bos.kcf;

import kd.bos.exception.KDException;

/**
 * A failure of the service framework (routing, building a service), with a formatted message.
 */
public class KCFException extends KDException {
	private static final long serialVersionUID = 1L;

	public KCFException(String message) {
		super(message);
	}

	/**
	 * An internal error whose message is fmt with args put in (String.format).
	 */
	public static KCFException InternalFmtEx(String fmt, Object... args) {
		return new KCFException(String.format(fmt, args));
	}
}
