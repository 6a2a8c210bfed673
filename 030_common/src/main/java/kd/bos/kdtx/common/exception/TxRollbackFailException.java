/*
 * Tells a rollback failure apart only by its type; its constructors hand their arguments straight
 * to KdtxException.
 */
package kd.bos.kdtx.common.exception;

/**
 * 全局事务回滚失败异常
 */
public class TxRollbackFailException extends KdtxException {

	public TxRollbackFailException() {
		super();
	}

	public TxRollbackFailException(String message) {
		super(message);
	}

	public TxRollbackFailException(Throwable cause) {
		super(cause);
	}
}
