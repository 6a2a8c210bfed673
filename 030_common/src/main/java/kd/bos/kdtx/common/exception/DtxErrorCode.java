/*
 * Copies the code and message of an error constant into a new ErrorCode on every call.
 */
package kd.bos.kdtx.common.exception;

import kd.bos.exception.ErrorCode;

/**
 * 由分布式事务错误常量生成 ErrorCode
 */
public class DtxErrorCode {

	public static ErrorCode create(DtxErrorCodeConstants constants) {
		return new ErrorCode(constants.getErrorCode(), constants.getErrorMessage());
	}
}
