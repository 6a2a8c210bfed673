/*
 * Holds one process-wide provider in a volatile static field. set installs it, and get returns it
 * or throws IllegalStateException until a non-null provider has been set.
 */
package kd.bos.xdb.datasource;

import kd.bos.xdb.ParallelConnectionHolder;

/**
 * Gives XDB the connection holder of the current call.
 */
public abstract class ConnectionProvider {
	private static volatile ConnectionProvider provider;

	public static ConnectionProvider get() {
		ConnectionProvider p = provider;
		if (p == null) {
			throw new IllegalStateException("No XDB ConnectionProvider set.");
		}
		return p;
	}

	public static void set(ConnectionProvider cp) {
		provider = cp;
	}

	public abstract ParallelConnectionHolder getConnectionHolder();
}
