/*
 * Unchecked base exception for this module. Only the DtxErrorCodeConstants constructor sets
 * errorCode, so getErrorCode returns null after any other constructor.
 */
package kd.bos.kdtx.common.exception;

import kd.bos.exception.ErrorCode;

public class KdtxException extends RuntimeException {

	/**
	 * 异常码
	 */
	private ErrorCode errorCode;


	public KdtxException() {
		super();
	}

	public KdtxException(String message, Throwable cause) {
		super(message, cause);
	}

	public KdtxException(String message) {
		super(message);
	}

	public KdtxException(Throwable cause) {
		super(cause);
	}

	public KdtxException(DtxErrorCodeConstants constatns) {
		// For XID_EMPTY the message becomes " [errorCode: bos.kdtx.xid.empty , errorMessage: xid
		// is empty]".
		super(" [errorCode: " + constatns.getErrorCode() + " , errorMessage: " + constatns.getErrorMessage() + "]");
		this.errorCode = DtxErrorCode.create(constatns);
	}

	/**
	 * 取得异常码
	 */
	public ErrorCode getErrorCode() {
		return errorCode;
	}

}
