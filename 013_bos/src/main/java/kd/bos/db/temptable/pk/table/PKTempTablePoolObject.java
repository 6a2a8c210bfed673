/*
 * A PK temp table that borrows a physical table name from the pool for its route and type, and
 * runs inserts and truncates against that table. Once released, it hands the table back
 * asynchronously. Registration with the timeout checker lets a table that is never released be
 * destroyed after the configured timeout.
 */
package kd.bos.db.temptable.pk.table;

import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePool;
import kd.bos.db.temptable.pk.pool.PKTempTablePoolFactory;

/**
 * 使用池中对象的PKTempTable实例
 *
 */

final class PKTempTablePoolObject extends AbstractPKTempTable {
	private final DBRoute route;
	private final String table;
	private final PKTempTablePool pool;
	
	PKTempTablePoolObject(final DBRoute route, final PKTempTableType type)
	{
		this.route = route;
		this.pool = PKTempTablePoolFactory.getOrCreatePool(route, type);
		table = pool.borrowTable();
		// Converts minutes to milliseconds: 5 minutes becomes 300000.
		setTimeout(PKTempTableConfig.getTimeoutMinute() * 60 * 1000L/*mills*/);
		PKTempTableTimeoutChecker.addForCheck(this);
	}
	
	@Override
	public String getTable() {
		return table;
	}
	
	@Override
	public void insert(Collection<? extends Object> pks) {
		checkReleasedOrTimeout();
		
		PKTempTableUtil.insertPKs(route, table, pks);
	}

	@Override
	public void clear() {
		checkReleasedOrTimeout();
		
		PKTempTableUtil.truncateTable(route, table);
	}

	@Override
	public void release() {
		// Only the first release call schedules work. Truncation and return happen on a releaser
		// thread, and fireReleased runs in finally so the timeout checker drops this object even
		// when that work throws.
		if(released.compareAndSet(false, true)) {
			PKTempTableReleaser.release(new PKTempTableReleaser.ReleaseAction() {
				@Override
				public void release() {
					try {
						PKTempTableUtil.truncateTable(route, table);
						pool.returnTable(table);
					} finally {
						fireReleased();
					}
				}
				@Override
				public String toString() {
					return table + '@' + route;
				}
			});
		}
	}

	@Override
	protected void destoryOnTimeout() {
		// The table is destroyed rather than returned, because it was never released.
		pool.destoryTable(table);
	}
	
	@Override
	public String toString() {
		return table + '@' + route;
	}
}
