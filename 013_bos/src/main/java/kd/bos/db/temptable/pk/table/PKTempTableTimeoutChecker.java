/*
 * Keeps a shared list of live temp tables and, on one daemon thread, destroys each one that passes
 * its timeout without being released. Tables join through addForCheck. They leave through a
 * release listener, when a sweep finds them already released, or after timeout destruction.
 */
package kd.bos.db.temptable.pk.table;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.stats.PKTempTableStats;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * PKTempTable的超时检查类
 *
 */
class PKTempTableTimeoutChecker {
	private static final Log log = LogFactory.getLog("DB");
	private static final Object lock = new Object();
	private static final List<PKTempTable> checkList = new LinkedList<>();
	private static final Thread checkThread = new Thread() {
		@Override
		public void run() {
			runCheckTimeout();
		}
	};

	static {
		checkThread.setDaemon(true);
		checkThread.setName(PKTempTableTimeoutChecker.class.getSimpleName());
		checkThread.start();
	}

	private static void runCheckTimeout() {
		try {
			while (!Thread.interrupted()) {

				long timeoutMillis = PKTempTableConfig.getTimeoutMinute() * 60 * 1000L /* mills */;
				long minWait = -1;
				List<PKTempTable> checkListBuf;

				synchronized (lock) {
					// The sweep works on a snapshot, so destroy calls run without holding the
					// lock.
					checkListBuf = new ArrayList<PKTempTable>(checkList);
				}

				for (PKTempTable tt : checkListBuf) {
					if (tt.isReleased()) {
						remove(tt);
						continue;
					}
					/* 1. check if timeout */
					if (tt.isTimeout()) {
						try {
							((AbstractPKTempTable) tt).destoryOnTimeout();
						} catch (Exception e) {
							log.error("timeout destory table " + tt + " error: " + e.getMessage());
						} finally {
							remove(tt);
							PKTempTableStats.incTimeout();
						}
					} else {
						if (minWait == -1) {
							minWait = tt.getTimeoutRemaining();
						} else {
							minWait = Math.min(minWait, tt.getTimeoutRemaining());
						}
					}
				}

				synchronized (lock) {
					if (checkList.isEmpty()) {
						lock.wait(timeoutMillis);
					} else {
						// Sleeps until the nearest timeout, but for at least 10 s. Remaining times
						// of 3000 and 45000 ms give minWait 3000, so it waits 10000. If nothing in
						// the snapshot was pending, minWait stays -1 and it also waits 10000.
						lock.wait(Math.max(minWait, 10 * 1000 /* mills */));
					}
				}
			}
		} catch (InterruptedException e) {
			log.warn("thread of timeout check is interrupted", e);
		}
	}

	static void addForCheck(PKTempTable tt) {
		synchronized (lock) {
			checkList.add(tt);
			PKTempTableStats.incUncheck();
			tt.addReleaseListener(() -> remove(tt));
		}
	}

	private static void remove(PKTempTable tt) {
		synchronized (lock) {
			// The counter goes down only when the table is actually removed, so the listener and
			// the sweep removing the same table decrement once.
			if(checkList.remove(tt))
				PKTempTableStats.decUncheck();
		}
	}
}
