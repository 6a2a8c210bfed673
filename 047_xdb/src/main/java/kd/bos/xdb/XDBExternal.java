package kd.bos.xdb;

import java.sql.ResultSet;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.util.Closeable;

/**
 * What XDB needs from the platform's DB layer: a transaction scope (requires-new or not-supported)
 * and SQL run in it on the current route. The platform installs the supplier by XDBConfig.setup.
 */
public abstract class XDBExternal implements AutoCloseable {

	private static final ThreadLocal<Integer> notSupportedAlwaysDepth = new ThreadLocal<>();

	public static XDBExternal requiresNew(String tag) {
		XDBExternal e = create();
		e.doRequiresNew(tag);
		return e;
	}

	public static XDBExternal notSupported(String tag) {
		XDBExternal e = create();
		e.doNotSupported(tag);
		return e;
	}

	/**
	 * Not-supported for this scope and every transaction opened inside it on this thread, until
	 * closed.
	 */
	public static XDBExternal notSupportedAlways(String tag) {
		XDBExternal e = notSupported(tag);
		Integer d = notSupportedAlwaysDepth.get();
		notSupportedAlwaysDepth.set(d == null ? 1 : d + 1);
		e.addCloseableListener(() -> {
			Integer n = notSupportedAlwaysDepth.get();
			if (n == null || n <= 1) {
				notSupportedAlwaysDepth.remove();
			} else {
				notSupportedAlwaysDepth.set(n - 1);
			}
		});
		return e;
	}

	public static boolean isNotSupportedAlways() {
		return notSupportedAlwaysDepth.get() != null;
	}

	private static XDBExternal create() {
		Supplier<XDBExternal> sp = XDBConfig.getXDBExternalSupplier();
		if (sp == null) {
			throw new IllegalStateException("XDBExternal is not set up: XDBConfig.setup(...) first.");
		}
		return sp.get();
	}

	public boolean execute(String sql, Object... params) {
		return doExecute(currentRoute(), sql, params);
	}

	public void query(String sql, Object[] params, Consumer<ResultSet> rsConsumer) {
		doQuery(currentRoute(), sql, params, rsConsumer);
	}

	private static String currentRoute() {
		ExtContext ctx = ExtContext.get();
		return ctx == null ? null : ctx.getDBRoute();
	}

	@Override
	public abstract void close();

	public abstract void markRollback();

	protected abstract void doRequiresNew(String tag);

	protected abstract void doNotSupported(String tag);

	protected abstract void addCloseableListener(Closeable c);

	protected abstract boolean doExecute(String dbRoute, String sql, Object[] params);

	protected abstract void doQuery(String dbRoute, String sql, Object[] params, Consumer<ResultSet> rsConsumer);
}
