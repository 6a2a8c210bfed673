/*
 * Unchecked exception thrown when an immediately warning item exceeds its limits.
 */
package kd.bos.audit;

public class OverCostException extends RuntimeException {

	private static final long serialVersionUID = 3525185143838043811L;

	public OverCostException(String msg) {
		super(msg, null);
	}

}
