/*
 * A PK temp table whose physical table is made for it alone by a PooledObjectFactory and destroyed
 * on release or timeout, instead of being borrowed from a pool. Factories are cached per table
 * type, route key, tenant and account, taken from the current request context. The constructor
 * makes the table object, sets the timeout and registers with the timeout checker; release
 * schedules destruction on the releaser threads.
 */
package kd.bos.db.temptable.pk.table;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObjectFactory;
import kd.bos.db.temptable.pk.stats.PKTempTableStats;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.exception.ExceptionUtil;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;

/**
 * 不使用池中对象的PKTempTable实例
 *
 */
final class PKTempTableUnPoolObject extends AbstractPKTempTable {
	private final static Log log = LogFactory.getLog("DB");
	private static Map<String, PooledObjectFactory<PKTempTablePooledObject>> objFactoryMap =
			new ConcurrentHashMap<>();

	private static PooledObjectFactory<PKTempTablePooledObject> getPooledObjectFactory(
			DBRoute route, PKTempTableType type) {
		RequestContextInfo rc = RequestContextInfo.get();
		// For route key r, tenant t and account a, the key is the type's string followed by
		// #r#t#a. Each distinct key gets one factory, built with the request context seen on first
		// use.
		String factoryKey =
				type.toString() + '#' + route.getRouteKey() + '#' + rc.getTenantId() + '#' + rc.getAccountId();
		return objFactoryMap.computeIfAbsent(factoryKey, k ->
				new PKTempTablePooledObjectFactory(rc, route, type));
	}

	private final DBRoute route;
	private final PKTempTableType type;
	private final PooledObject<PKTempTablePooledObject> tableObject;
	private final PooledObjectFactory<PKTempTablePooledObject> objFactory;

	PKTempTableUnPoolObject(DBRoute route, PKTempTableType type) {
		this.route = route;
		this.type = type;
		try {
			objFactory = getPooledObjectFactory(route, type);
			// makeObject is called directly on the factory, so no pool limits apply; its checked
			// exceptions are rethrown as runtime exceptions.
			tableObject = objFactory.makeObject();
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
		setTimeout(PKTempTableConfig.getTimeoutMinute() * 60 * 1000L/* mills */);
		PKTempTableTimeoutChecker.addForCheck(this);
		PKTempTableStats.incBorrowed();
	}

	@Override
	public String getTable() {
		return tableObject.getObject().getTable();
	}

	@Override
	public void insert(Collection<? extends Object> pks) {
		checkReleasedOrTimeout();

		PKTempTableUtil.insertPKs(route, tableObject.getObject().getTable(), pks);
	}

	@Override
	public void clear() {
		checkReleasedOrTimeout();

		PKTempTableUtil.truncateTable(route, tableObject.getObject().getTable());
	}

	@Override
	public void release() {
		if (released.compareAndSet(false, true)) {
			PKTempTableReleaser.release(new PKTempTableReleaser.ReleaseAction() {
				@Override
				public void release() {
					try {
						// This runs on a releaser worker with the releasing caller's request
						// context restored, so the lookup builds its key from that context.
						getPooledObjectFactory(route, type).destroyObject(tableObject);
					} catch (Exception e) {
						log.error("release pktemptable " + tableObject + " error: "
								+ e.getMessage(), e);
					} finally {
						fireReleased();
					}
				}

				@Override
				public String toString() {
					return tableObject.toString();
				}
			});
		}
	}

	@Override
	protected void destoryOnTimeout() {
		try {
			// Uses the factory stored at construction rather than a fresh lookup, because the
			// checker thread does not restore a request context.
			objFactory.destroyObject(tableObject);
		} catch (Exception e) {
			log.error("destoryOnTimeout pktemptable " + tableObject + " error: " + e.getMessage(), e);
		}
	}


}
