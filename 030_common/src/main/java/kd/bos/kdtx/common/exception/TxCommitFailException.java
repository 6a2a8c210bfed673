/*
 * Tells a commit failure apart only by its type; all three constructors delegate to KdtxException
 * unchanged.
 */
package kd.bos.kdtx.common.exception;

/**
 * 全局事务提交失败异常
 */
public class TxCommitFailException extends KdtxException {

	public TxCommitFailException() {
		super();
	}

	public TxCommitFailException(String message) {
		super(message);
	}

	public TxCommitFailException(Throwable cause) {
		super(cause);
	}
}
