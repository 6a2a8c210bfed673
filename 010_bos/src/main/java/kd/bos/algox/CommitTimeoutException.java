package kd.bos.algox;

/**
 * A job was not taken up within its commit timeout.
 */
public class CommitTimeoutException extends Exception {

	private static final long serialVersionUID = 7617224233416358733L;

	public CommitTimeoutException(String message) {
		super(message);
	}
}
