/*
 * Unchecked exception that carries a message together with the ids of the records that failed, so
 * a caller can report which items went wrong.
 */
package kd.bos.dts.exception;

import java.util.List;

public class ApplyException extends RuntimeException {

	private static final long serialVersionUID = -1461052145515852562L;

	private String msg;
	
	private List<Object> failureIds;
	
	public ApplyException(String msg, List<Object> errorIds) {
		super(msg);
		this.msg = msg;
		this.failureIds = errorIds;
		
	}
	
	public ApplyException(String msg, List<Object> errorIds, Exception e) {
		super(msg, e);
		this.msg = msg;
		this.failureIds = errorIds;
		
	}

	public String getMsg() {
		return msg;
	}


	/**
	 * Returns the same list instance the constructor received.
	 */
	public List<Object> getErrorIds() {
		return failureIds;
	}
}
