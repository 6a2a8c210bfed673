/*
 * Installs, once, a ConnectionProvider that gives XDB the connection holder of the calling
 * thread's ExtContext.
 */
package kd.bos.xdb.ext;

import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.datasource.ConnectionProvider;

/**
 * Points XDB's connection provider at the connection holder of the thread's ExtContext.
 */
final class ExtInit {
	private static boolean inited;

	private ExtInit() {
	}

	static synchronized void init() {
		if (inited) {
			return;
		}
		inited = true;
		ConnectionProvider.set(new ConnectionProvider() {
			@Override
			public ParallelConnectionHolder getConnectionHolder() {
				ExtContext ctx = ExtContext.get();
				// A thread with no ExtContext gets an IllegalStateException, not a null holder.
				if (ctx == null) {
					throw new IllegalStateException("No ExtContext on this thread.");
				}
				return ctx.getConnectionHolder();
			}
		});
	}
}
