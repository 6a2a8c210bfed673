/*
 * Carries the caller thread's request context into worker threads of a parallel execution,
 * reaching RequestContext through reflection. init runs on the caller thread and captures the
 * context. setup runs on a worker, installs the context there and takes a mapped copy of the
 * current archive route. clear removes the context and closes that route, so each setup is
 * expected to be followed by a clear on the same instance. The two remaining methods answer
 * routing questions from the current thread's state.
 */
package kd.bos.db;

import java.lang.reflect.Method;

import kd.bos.bundle.Resources;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.ParallelExecuteContext;

class RequestParallelExecuteContext implements ParallelExecuteContext {
	
	private static Log logger = LogFactory.getLog(RequestParallelExecuteContext.class);
	
	private static Class<?> requestContextCls;
	private static Method requestContext_get;
	private static Method requestContext_set;
	
	/**
	 * The reflective lookup is resolved once. A failure is only logged, which leaves the Method
	 * fields null; init then ends with rc null and throws.
	 */
	static
	{
		try {
			requestContextCls = Class.forName("kd.bos.context.RequestContext");
			requestContext_get = requestContextCls.getMethod("get");
			requestContext_set = requestContextCls.getMethod("set", requestContextCls);
			requestContext_get.setAccessible(true);
			requestContext_set.setAccessible(true);
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	/**
	 * A one-element array holding null, so that invoke passes a single null argument instead of an
	 * empty argument list.
	 */
	private static final Object[] nullParameters = new Object[] { null };
	
	private Object rc;
	private ArchiveRoute ar;
	
	@Override
	public void init() {
		try {
			rc = requestContext_get.invoke(null);
		} catch (Exception e) {
			logger.error(e);
		}
		// Parallel work without a request context is refused here, on the calling thread.
		if (rc == null) {
			IllegalThreadStateException e = new IllegalThreadStateException(Resources.get("bos-dbengine", "RequestParallelExecuteContext_0", "RequestContext为空，请检查线程环境是否正确。"));
			logger.error(e);
			throw e;
		}
	}

	@Override
	public void setup() {
		try {
			requestContext_set.invoke(null, rc);
			ar = ArchiveRoute.get();
			// A non-effective route is dropped. An effective one is replaced by a fresh mapped
			// route, which clear later closes.
			if (ar != null) {
				if (ar.isEffective())
					ar = ArchiveRoute.mapRoute(ar.getRouteKey(), ar.getArchiveRouteKey());
				else
					ar = null;
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	@Override
	public void clear() {
		try {
			requestContext_set.invoke(null, nullParameters);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			if (ar != null)
				ar.close();
		}
	}

	@Override
	public boolean useArchiveRoute(String dbRoute) {
		ArchiveRoute ar = ArchiveRoute.get();
		// True only when the current route is effective and dbRoute is its main route key but not
		// its archive route key.
		if (ar != null && ar.isEffective())
			if (dbRoute.equals(ar.getRouteKey()) && !dbRoute.equals(ar.getArchiveRouteKey()))
				return true;
		return false;
	}

	@Override
	public boolean writtenInTX(String routeKey, String querySQL) {
		// A null SQL is treated as written in the transaction.
		if (querySQL == null)
			return true;
		
		// Inside a transaction, the SQL counts as written when its tables may not be queried on
		// the read-only database for this tenant, route and account.
		if (TX.inTX()) {
			RWTableInfo si = RWTableInfo.parseRWTableInfo(querySQL);
			RequestContextInfo rc = RequestContextInfo.get();
			if (!TX.__canQueryOnReadOnlyDB(rc.getTenantId(), routeKey, rc.getAccountId(), si.getAllTables().toArray(new String[si.getAllTables().size()]))) {
				return true;
			}
		}
		
		return false;
	}

}
