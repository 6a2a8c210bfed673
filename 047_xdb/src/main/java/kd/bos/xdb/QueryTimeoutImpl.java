/*
 * timeout pushes a new frame linked to the thread's current one, and getTimeout reads the top
 * frame. Frames must be closed innermost first, because close restores this frame's parent
 * whatever frame is currently on top.
 */
package kd.bos.xdb;

/**
 * Thread-scoped query timeouts; closing one restores the enclosing timeout.
 */
final class QueryTimeoutImpl implements QueryTimeout {
	private static final ThreadLocal<QueryTimeoutImpl> th = new ThreadLocal<>();
	private final int seconds;
	private final QueryTimeoutImpl parent;

	private QueryTimeoutImpl(int seconds, QueryTimeoutImpl parent) {
		this.seconds = seconds;
		this.parent = parent;
	}

	static QueryTimeout timeout(int seconds) {
		QueryTimeoutImpl to = new QueryTimeoutImpl(seconds, th.get());
		th.set(to);
		return to;
	}

	static QueryTimeout getTimeout() {
		return th.get();
	}

	@Override
	public int getSeconds() {
		return seconds;
	}

	@Override
	public void close() {
		if (parent != null) {
			th.set(parent);
		} else {
			// Closing the outermost frame removes the ThreadLocal, so the thread keeps no value
			// after it.
			th.remove();
		}
	}
}
