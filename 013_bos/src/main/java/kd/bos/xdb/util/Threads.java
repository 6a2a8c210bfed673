package kd.bos.xdb.util;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Wraps work for a thread of its own: it runs as a unit of work (a managed thread, which may use
 * the DB; its thread locals are released at the end).
 */
public final class Threads {

	private Threads() {
	}

	public static Runnable wrapRunnable(Runnable runnable) {
		return ThreadLifeCycleManager.wrapRunnable(runnable);
	}

	/**
	 * The work runs under the request context of the thread that wraps it (callers wrap as they
	 * submit to a pool).
	 */
	public static <T> Callable<T> wrapCallable(Callable<T> callable) {
		RequestContext rc = RequestContext.get();
		return () -> {
			ThreadLifeCycleManager.start();
			RequestContext.set(rc);
			try {
				return callable.call();
			} finally {
				ThreadLifeCycleManager.end();
			}
		};
	}
}
