package kd.bos.dts.exception;

import kd.bos.exception.ErrorCode;

/** 
 * @properties
 * bos.dts.cannotbenull=%s cannot be null
 * bos.dts.cannotbenullOrOverSize=%s cannot be null or over size
 * bos.dts.exectueDBError=%s execute sql error
 * bos.dts.IoError=%s io error
 * bos.dts.unsupportedEncoding=UnsupportedEncoding
 * bos.dts.unsupport=unsupport:%s
 * bos.dts.noTenant=have no tenant in current request context
 * bos.dts.noPKSql=has`t pk field in the sql: %s
 * bos.dts.noRequstContext=has no RequstContext in current request thread
 * bos.dts.dtserror=dtserror: %s .
 *
 */
public class DtsErrorCode {
	
	public static final String PREFIX = "bos.dts";

	/**
	 * PREFIX and the code are joined with no separator, so "cannotbenull" gives the code
	 * "bos.dtscannotbenull".
	 */
	private static final ErrorCode bos(String errorCode, String message) {
		return new ErrorCode(PREFIX + errorCode, message);
	}

	/**
	 * Messages containing %s are format templates, and the caller supplies the value.
	 */
	public static final ErrorCode cannotbenull = bos("cannotbenull",	"%s cannot be null");
	public static final ErrorCode cannotbenullOrOverSize = bos("cannotbenullOrOverSize","%s cannot be null or over size");

	public static final ErrorCode exectueDBError = bos("exectueDBError",
			"%s execute sql error");
	public static final ErrorCode ioError = bos("IoError","%s io error");
	public static final ErrorCode unsupportedEncoding = bos("unsupportedEncoding","UnsupportedEncoding");
	public static final ErrorCode unsupport = bos("unsupport","unsupport:%s");
	public static final ErrorCode noTenant = bos("noTenant","have no tenant in current request context");
	public static final ErrorCode noPKSql = bos("noPKSql","has`t pk field in the sql: %s");
	public static final ErrorCode noRequstContext = bos("noRequstContext","has no RequstContext in current request thread");
	public static final ErrorCode dtserror = bos("dtserror","dtserror: %s .");

	


}
