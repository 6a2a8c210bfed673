package kd.bos.session;

import kd.bos.util.ThreadLocals;

/**
 * Gives the SessionDAO of a session id, and of the session the current unit of work is bound to.
 */
public class SessionDAOFactory {

	private static final ThreadLocal<String> current = ThreadLocals.create();

	private SessionDAOFactory() {
	}

	public static SessionDAO getSessionDAO(String globalSessionId) {
		return new SessionDAO(globalSessionId);
	}

	/**
	 * Binds the current unit of work (the request) to a session, until it ends.
	 */
	public static void setCurrent(String globalSessionId) {
		current.set(globalSessionId);
	}

	/**
	 * The bound session's DAO, or null when none is bound.
	 */
	public static SessionDAO get() {
		String globalSessionId = current.get();
		return globalSessionId == null ? null : getSessionDAO(globalSessionId);
	}
}
