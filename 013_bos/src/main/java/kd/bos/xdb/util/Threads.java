package kd.bos.xdb.util;

import java.util.concurrent.Callable;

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

	public static <T> Callable<T> wrapCallable(Callable<T> callable) {
		return () -> {
			ThreadLifeCycleManager.start();
			try {
				return callable.call();
			} finally {
				ThreadLifeCycleManager.end();
			}
		};
	}
}
