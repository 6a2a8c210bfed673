/*
 * Each constructor forwards to the matching KdtxException one, so errorCode is set only by the
 * DtxErrorCodeConstants form.
 */
package kd.bos.kdtx.common.exception;

/**
 * 事务开始异常
 *
 */
public class TxBeginException extends KdtxException {

	public TxBeginException() {
		super();
	}

	public TxBeginException(String message, Throwable cause) {
		super(message, cause);
	}

	public TxBeginException(String message) {
		super(message);
	}

	public TxBeginException(Throwable cause) {
		super(cause);
	}

	public TxBeginException(DtxErrorCodeConstants constatns) {
		super(constatns);
	}
}
