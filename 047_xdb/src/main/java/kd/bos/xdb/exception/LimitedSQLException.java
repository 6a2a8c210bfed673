package kd.bos.xdb.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * SQL that sharding does not allow, e.g. an expression assigned to a sharding field.
 */
public class LimitedSQLException extends KDException {
	private static final long serialVersionUID = -2130961436226546721L;

	public LimitedSQLException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}
}
