package kd.bos;

import java.util.UUID;

/**
 * Makes global session ids.
 */
public class SessionIdUtils {

	private SessionIdUtils() {
	}

	/**
	 * A new random id of 32 hex digits.
	 */
	public static String newSessionId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
