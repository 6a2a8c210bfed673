package kd.bos.algox;

/**
 * A job did not finish within its running timeout.
 */
public class RunningTimeoutException extends Exception {

	private static final long serialVersionUID = -2335516447938271962L;

	public RunningTimeoutException(String message) {
		super(message);
	}
}
