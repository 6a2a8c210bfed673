/*
 * Caches groups of pooled data sources per tenant and account, then per route key, and builds
 * missing groups on a separate thread so callers can wait with a time limit. getOrCreateGroup
 * first looks up the cache under the account's read lock. On a miss, a worker takes the account's
 * write lock, checks the cache again, loads the configs, reuses or creates each data source, and
 * stores the group. A route with no config falls back to its parent route, and changeDBConfig
 * refreshes the master config each time a group is returned.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import kd.bos.bundle.Resources;
import kd.bos.context.OperationContextCreator;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.env.EnvContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.CONSTANT;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

class DataSourceCreateService {

	private static ExecutorService es = Executors.newCachedThreadPool(new ThreadFactory() {
		private AtomicInteger seq = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "pool-create-datasource-thread-" + seq.getAndIncrement());
		}
	});
	/**
	 * The key is tenantId + '#' + accountId; each value holds that account's route groups and the
	 * lock that orders their creation.
	 */
	private static Map<String, AccountDataSourceGroup> accountGroupMap = new ConcurrentHashMap<>();
	/**
	 * Seconds a caller waits for a creation worker; it starts at 300 and is replaced at runtime by
	 * the observed db.datasource.create.timeout setting.
	 */
	private static int ts_timeout = 300;

	static {
		ConfigurationUtil.observeInteger("db.datasource.create.timeout", 300, timeout -> {
			ts_timeout = timeout;
		});
		PWDChangedWatcher.startWatch();
	}

	/**
	 * Flattens both levels into one map: for example, tenant t1, account a1 and route sys give the
	 * key t1#a1#sys.
	 */
	static Map<String, DataSourceInfoGroup> toPlatGroupMap() {
		Map<String, DataSourceInfoGroup> ret = new HashMap<>();
		for (String accountKey: new ArrayList<>(accountGroupMap.keySet())) {
			AccountDataSourceGroup accountDataSourceGroup = accountGroupMap.get(accountKey);
			for(String route: accountDataSourceGroup.routeGroupMap.keySet()) {
				ret.put(accountKey + '#' + route, accountDataSourceGroup.routeGroupMap.get(route));
			}
		}

		return ret;
	}

	static Map<String, DataSourceInfoGroup> getAccountGroupMap(String tenantId, String accountId) {
		String accountKey = tenantId + '#' + accountId;
		// Returns the live route map, not a copy, and creates an empty account entry on first use.
		return accountGroupMap.computeIfAbsent(accountKey, k -> new AccountDataSourceGroup()).routeGroupMap;
	}

	static DataSourceInfoGroup getOrCreateGroup(String tenantId, String accountId, String routeKey,
			Properties defaultProps, DataSourceType dataSourceType, Supplier<List<DBConfig>> dbConfigSupplier) {
		String accountKey = tenantId + '#' + accountId;
		AccountDataSourceGroup accountGroup = accountGroupMap.get(accountKey);
		if(accountGroup == null) {
			// computeIfAbsent makes racing callers end up with the same AccountDataSourceGroup,
			// and so with the same lock.
			accountGroup = accountGroupMap.computeIfAbsent(accountKey, k -> new AccountDataSourceGroup());
		}
		Map<String, DataSourceInfoGroup> routeGroupMap = accountGroup.routeGroupMap;
		try {
			// Many threads may read cached groups at once but wait while a worker holds the write
			// lock; after ts_timeout + 10 seconds the wait becomes an exception instead of a hang.
			if(!accountGroup.r.tryLock(ts_timeout + 10, TimeUnit.SECONDS)) {	// lock for this accountId
				throw new RuntimeException(Resources.get("bos-dbengine", "DataSourceCreateService_0", "等待连接池创建超时(>")
						+ (ts_timeout * 2) + "s): tenantId=" + tenantId + ", accountId=" + accountId
						+ ", routeKey=" + routeKey);
			}
			try {
				DataSourceInfoGroup dsg = routeGroupMap.get(routeKey);
				if(dsg != null) {
					changeDBConfig(dsg, tenantId, accountId, routeKey);
					return dsg;
				}
			} finally {
				accountGroup.r.unlock();
			}
		} catch(Exception e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
		EnvContext ctx = EnvContext.thread();
		String appId = (String) ctx.get("appId");
		String formId = (String) ctx.get("formId");
		String formName = (String) ctx.get("formname");

		// accountGroup is reassigned above, so the lambda needs this copy to capture it.
		AccountDataSourceGroup lockedAccountGroup = accountGroup;
		// Runs creation on a pool thread so the caller's wait can be bounded by Future.get; the
		// worker returns a group, null when no config exists, or a KDException instead of throwing
		// it.
		Future<Object> f = es.submit(() -> {
			// This check can run without a lock because routeGroupMap is a ConcurrentHashMap; it
			// skips the write lock when another worker has just finished.
			DataSourceInfoGroup cachedGroup = routeGroupMap.get(routeKey);
			if(cachedGroup != null) {
				changeDBConfig(cachedGroup, tenantId, accountId, routeKey);
				return cachedGroup;
			}
			// A pool thread has no request context of its own, so one is set up for this tenant
			// and account before configs are loaded.
			new RequestContextInfo(tenantId, accountId).setupThreadRequestContext();// worker thread
			lockedAccountGroup.w.lock();
			try {
				// Checked again under the write lock, because another worker may have stored the
				// group between the first check and the lock.
				cachedGroup = routeGroupMap.get(routeKey);
				if(cachedGroup != null) {
					changeDBConfig(cachedGroup, tenantId, accountId, routeKey);
					return cachedGroup;
				}
				OperationContextCreator.getOrCreateForBos();
				// make sure invoke DBConfig#loadFromDataCenter method:
				List<DBConfig> confs;
				if(dbConfigSupplier == null) {
					confs = DBConfig.loadFromDataCenter(tenantId, routeKey, accountId, false);
				} else {
					confs = dbConfigSupplier.get();
				}
				// A null result tells the caller to retry with the parent route.
				if(confs.isEmpty())
					return null;
				List<DataSourceInfo> dss = new ArrayList<>(confs.size());
				for(DBConfig dbInfo: confs) {
					boolean findShared = false;
					// With connection sharding on, MySQL and PostgreSQL configs search every
					// account for a match; otherwise only this account's groups are searched.
					// break sharingSearch leaves the if-statement after a match, which skips the
					// reset of findShared below.
					sharingSearch:
						//share datasource among Account
						if( CONSTANT.CONNECTION_SHARD && (dbInfo.getDBType() == DBType.MySQL ||dbInfo.getDBType() == DBType.PostgreSQL)) {
							DataSourceInfo shardDataSourceInfo = findSharedDataSourceInfo(dbInfo);
							if(shardDataSourceInfo != null) {
								dss.add(shardDataSourceInfo);
								shardDataSourceInfo.increaseSharingCount();
								findShared = true;
							}
						} else {
							//默认情况下 仅在DB类型非mysql的情况下share datasource 保持原有逻辑
							for(DataSourceInfoGroup dsi: routeGroupMap.values()) {
								DataSourceInfo ds = dsi.findForSharing(dbInfo);
								if(ds != null) {
									dss.add(ds);
									ds.increaseSharingCount();
									findShared = true;
									break sharingSearch;
								}
							}
						 findShared = false;
						}
					if(!findShared) {
						try {
							dss.add(DataSourceInfoCreator.createDataSource(dbInfo, defaultProps, dataSourceType));
						} catch(Exception ex) {
							// The data sources this route already took are given back, as a
							// group's close does.
							new DataSourceInfoGroup(accountKey + '#' + routeKey, dss.toArray(new DataSourceInfo[dss.size()])).close();
							String errMsg = "tenantId=" + tenantId + ", accountId=" + accountId + ", routeKey="
									+ routeKey + ", sharingId=" + dbInfo.getSharingId() + ", url=" + dbInfo.getUrl();
							return new KDException(ex, BosErrorCode.dataSource, errMsg);
						}
					}
				}
				// The group is put in the map only after all its data sources exist, so readers
				// never see a partial group.
				DataSourceInfoGroup group = new DataSourceInfoGroup(accountKey + '#' + routeKey,
						dss.toArray(new DataSourceInfo[dss.size()]));
				routeGroupMap.put(routeKey, group);
				changeDBConfig(group, tenantId, accountId, routeKey);
				return group;
			} finally {
				lockedAccountGroup.w.unlock();
			}
		});
		// A timeout does not cancel the worker; it may still finish and cache the group for a
		// later call.
		try {
			//wait for the new thread created:
			Object ret = f.get(ts_timeout, TimeUnit.SECONDS);
			if(ret instanceof DataSourceInfoGroup) {
				return (DataSourceInfoGroup) ret;
			} else if(ret instanceof Exception){
				String msg = "Create datasource failed: " +((Exception) ret).getMessage();
				throw new KDException((Exception) ret, BosErrorCode.dataSource, msg);
			} else {
				// Climbs the route tree one level per recursion; at the root, a missing config
				// becomes an error.
				DBRoute dbRoute = DBRoute.of(routeKey);
				if(dbRoute.isRoot()) {
					String msg = Resources.get("bos-dbengine", "DataSourceCreateService_1", "数据中心未配置数据源: tenantId=") + tenantId + ", accountId=" + accountId + ", routeKey=" + routeKey;
					throw new Exception(msg);
				} else {
					String parentRouteKey = dbRoute.parent().getRouteKey();
					return getOrCreateGroup(tenantId, accountId, parentRouteKey, defaultProps, dataSourceType, dbConfigSupplier);
				}
			}
		} catch(TimeoutException e) {
			throw new RuntimeException(Resources.get("bos-dbengine", "DataSourceCreateService_2", "连接池创建超时(>")
					+ ts_timeout + "s): tenantId=" + tenantId + ", accountId=" + accountId
					+ ", routeKey=" + routeKey, e);
		} catch(Exception e) {
			// Unwraps ExecutionException so the worker's own failure reaches the caller; the
			// exceptions thrown in the try above, including the recursive call's, also pass
			// through here.
			Throwable t = e;
			if(e instanceof ExecutionException) {
				t = ((ExecutionException) e).getCause();
			}
			throw ExceptionUtil.asRuntimeException(t);
		}
	}

	/**
	 * Returns the first data source that findSharedDataSource accepts in any account's route
	 * groups, or null; the map's iteration order decides which match wins.
	 */
	private static DataSourceInfo findSharedDataSourceInfo(DBConfig config) {
		for(Iterator<Map.Entry<String, AccountDataSourceGroup>> it = accountGroupMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, AccountDataSourceGroup> next = it.next();
			AccountDataSourceGroup dataSourceGroup = next.getValue();
			Map<String, DataSourceInfoGroup> routeGroupMap = dataSourceGroup.routeGroupMap;
			Collection<DataSourceInfoGroup> groups = routeGroupMap.values();
			for (DataSourceInfoGroup dataSourceInfoGroup : groups) {
				DataSourceInfo sharingDataSource = dataSourceInfoGroup.findSharedDataSource(config);
				if(sharingDataSource != null) {
					return sharingDataSource;
				}
			}
		}
		return null;
	}

	/**
	 * Reloads the config for this tenant, account and route and sets the first one on the data
	 * source served for writes. A shared data source therefore keeps whichever account's config
	 * was set last.
	 */
	private static void changeDBConfig(DataSourceInfoGroup dsg, String tenantId, String accountId, String routeKey) {
		if(CONSTANT.CONNECTION_SHARD) {
			DataSourceInfo dataSourceInfo = dsg.serve(false);
			DBConfig dbConfig = dataSourceInfo.getDBConfig();
			if(dbConfig.getDBType() == DBType.MySQL  || DBType.PostgreSQL == dbConfig.getDBType()) {
				List<DBConfig> dbConfigs = DBConfig.loadFromDataCenter(tenantId, routeKey, accountId, true);
				if(dbConfigs.size() > 0) {
					dataSourceInfo.setDBConfig(dbConfigs.get(0));
				}
			}
		}
	}

	/**
	 * The read lock covers cache lookups, and the write lock lets only one creation worker per
	 * account run at a time.
	 */
	private static class AccountDataSourceGroup {
		private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
		private final Lock r = rwl.readLock();
		private final Lock w = rwl.writeLock();
		private final Map<String, DataSourceInfoGroup> routeGroupMap = new ConcurrentHashMap<>();
	}
}
