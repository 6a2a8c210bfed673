/*
 * Unchecked error of the sharding layer; ExceptionUtil wraps checked exceptions in it.
 */
package kd.bos.xdb.exception;

/**
 * An error of the sharding layer.
 */
public class XdbException extends RuntimeException {
	private static final long serialVersionUID = 4716389012870571261L;

	public XdbException(String message) {
		super(message);
	}

	public XdbException(String message, Throwable cause) {
		super(message, cause);
	}
}
