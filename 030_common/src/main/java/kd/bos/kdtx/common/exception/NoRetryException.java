/*
 * Adds no state; each constructor passes its argument unchanged to the KdtxException constructor.
 */
package kd.bos.kdtx.common.exception;

/**
 * 分支调用中无需重试的异常
 */
public class NoRetryException extends KdtxException {

	public NoRetryException() {
		super();
	}

	public NoRetryException(String message) {
		super(message);
	}

	public NoRetryException(Throwable cause) {
		super(cause);
	}
}
