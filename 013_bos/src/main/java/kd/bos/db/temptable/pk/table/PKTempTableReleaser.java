/*
 * Runs table release actions off the caller's thread. release() captures the caller's request
 * context and queues it together with the action. A single daemon dispatcher thread takes each
 * queued item and submits it to a fixed pool of daemon workers sized by
 * PKTempTableConfig.getReleaseThread(), which restore that context around the action. Stats track
 * queued but unfinished releases and completed ones.
 */
package kd.bos.db.temptable.pk.table;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.stats.PKTempTableStats;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.util.Pair;

/**
 * PKTempTable的释放类
 *
 */
final class PKTempTableReleaser {
	private static final Log log = LogFactory.getLog("DB");
	private static final BlockingQueue<Pair<ReleaseAction, RequestContextInfo>> releaseQueue =
			new LinkedBlockingQueue<Pair<ReleaseAction, RequestContextInfo>>();
	private static final Thread releaseThread = new Thread() {
		@Override
		public void run() {
			runRelease();
		}
	};
	private static final ExecutorService es;
	
	static {
		releaseThread.setDaemon(true);
		releaseThread.setName(PKTempTableReleaser.class.getSimpleName());
		releaseThread.start();
		
		es = Executors.newFixedThreadPool(PKTempTableConfig.getReleaseThread(), new ThreadFactory() {
			private int i = 0;
			@Override
			public Thread newThread(Runnable r) {
				r = ThreadLifeCycleManager.wrapRunnable(r);
				Thread t = new Thread(r);
				t.setDaemon(true);
				t.setName(PKTempTableReleaser.class.getSimpleName() + "Thread-" + (++i));
				return t;
			}
		});
	}
	
	private static void runRelease() {
		// The loop exits on interrupt; any other exception is logged and the loop goes on taking
		// items.
		while(!Thread.interrupted()) {
			try {
				Pair<ReleaseAction, RequestContextInfo> item = releaseQueue.take();
				submitRelease(item);
			} catch(InterruptedException e) {
				break;
			} catch(Exception e) {
				log.error("runRelease error: " + e.getMessage(), e);
			}
		}
	}
	
	private static void submitRelease(Pair<ReleaseAction, RequestContextInfo> item) {
		es.submit(() -> {
			try {
				// Try-with-resources closes the restored context after the action, so the pooled
				// worker does not carry the caller's context into its next task.
				try(AutoCloseable ac = item.getValue().setupThreadRequestContext()) {
					item.getKey().release();
				}
			} catch(Exception e) {
				log.error("release pktemptable " + item + " failed: "
							+ e.getMessage(), e);
			}
			// The release is counted whether the action succeeded or its failure was logged.
			PKTempTableStats.incReleased();
			PKTempTableStats.decUnReleased();
		});
	}
	
	static void release(ReleaseAction action) {
		Pair<ReleaseAction, RequestContextInfo> item =
				new Pair<ReleaseAction, RequestContextInfo>(action, RequestContextInfo.get());
		try {
			releaseQueue.put(item);
			PKTempTableStats.incUnReleased();
		} catch(InterruptedException e) {
			// If the thread is interrupted while queueing, the item is not queued and the
			// unreleased count is not raised.
			throw ExceptionUtil.asRuntimeException(e);
		}
	}
	
	/**
	 * Implementations describe the table they release in toString.
	 */
	interface ReleaseAction {
		void release();
		String toString();
	}
}
