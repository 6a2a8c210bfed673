/*
 * Wraps one distributed-lock session and makes ids with it. restart creates the lock and registers
 * a worker id. It then builds an IDGenner for that id, records the current time under a per-worker
 * clock path, and starts a timer that rechecks that time every session timeout. Int ids come from
 * a counter in the lock store, read and advanced under a lock, optionally through a cache of
 * pre-fetched ranges. Long ids come from the local IDGenner. If the stored time is ahead of the
 * local clock, the configured strategy restarts, overwrites and continues, or closes and removes
 * this worker from its group.
 */
package kd.bos.id;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.bundle.Resources;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lock.DLock;
import kd.bos.lock.DLockHandler;
import kd.bos.lock.DLockListener;
import kd.bos.lock.DLockProvider;
import kd.bos.lock.DLockRestarting;
import kd.bos.lock.DLockUtil;
import kd.bos.util.DisCardUtil;

/**
 * IDGenner(worker implement).
 * 
 * IDGenner is associated to a distributed lock session and uses the lock to coordinate with other workers. Int-id is maintained in the lock store directly.
 * Long-id is generated locally by IDGenner under a worker id registered in the lock store.
 * 
 * 
 */
class IDServiceImplWorker implements IDService, DLockListener, AutoCloseable {

	@FunctionalInterface
	interface ClockBackHandler {
		void removeMeCaseByClockBack(IDServiceImplWorker me);
	}
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private IDServiceConf conf;
	private IDGenner genner;
	private DLock lock;
	private int workerId;
	/**
	 * Ids already reserved in the lock store but not yet handed out, keyed by lower-cased tenant
	 * and table joined by '#'.
	 */
	private Map<String, LinkedList<Integer>> cachedIntIdMap = new ConcurrentHashMap<String, LinkedList<Integer>>(); //<tenantid#tablename>
	private final int batchSize;
	private final AtomicBoolean closed = new AtomicBoolean(false);

	private final AtomicBoolean startupped = new AtomicBoolean(false);
	/**
	 * Released when a restart finishes or is replaced; checkStartup waits on it.
	 */
	private CountDownLatch startupCD;
	private IDWorkerClockChecker clockChecker;
	/**
	 * Last time read from clockPath; -1 until a numeric value is read after a restart.
	 */
	private long lastTimestamp = -1;
	private long lastCheckTimestamp = -1;
	private String clockPath;
	private ClockBackHandler removeMeCaseByClockBack;
	/**
	 * Starts at -1 so that the first restart makes it 0 and is labelled the first startup.
	 */
	private int restartTimes = -1;
	private final AtomicLong genTimes = new AtomicLong();
	/**
	 * How long an abandoned worker id's recorded time must lie in the past before registWorkerId
	 * may reuse it. Example: with a session timeout of 5000 ms this is 5000*3*2+10000 = 40000 ms.
	 */
	private final long reuseDelay;

	public IDServiceImplWorker(IDServiceConf conf, ClockBackHandler removeMeCaseByClockBack) throws KDException {
		this.conf = conf;
		this.removeMeCaseByClockBack = removeMeCaseByClockBack;
		this.batchSize = conf.getBatchGenIntSize();
		this.reuseDelay = conf.getSessionTimeout() * 3 * 2 + 10000;
		restart();
	}
	
	/**
	 * Each call opens a fresh lock session and may get a different worker id. Counting down the
	 * previous latch releases threads waiting on a startup that this call replaces.
	 */
	private void restart() throws KDException {
		this.startupped.set(false);
		this.lastTimestamp = -1;
		this.closed.set(false);
		if(this.startupCD != null) {
			this.startupCD.countDown();
		}
		this.startupCD = new CountDownLatch(1);
		final CountDownLatch startupLatch = this.startupCD;
		
		this.lock = DLockProvider.createDLock(this.conf.getLockProvider(), this.conf.getServer(), this.conf.getSessionTimeout(), this);
		try {
			//Clock checks are skipped while the lock is marked as restarting.
			((DLockRestarting)this.lock).restarting(true);
			// The worker id is chosen under the long-id lock, and the clock path and IDGenner
			// derive from it.
			this.workerId = registWorkerId(this.conf.getLongLockPath(), this.conf.getLongWorkerListPath());
			this.clockPath = this.conf.getLongWorkerTimePath(this.workerId);
			this.restartTimes++;
			String startupDesc = (this.restartTimes == 0) ? "--first startup" : ("--restartTimes=" + this.restartTimes);
			this.genner = new IDGenner(this.workerId, this.conf.getSessionTimeout(), startupDesc);
			this.startupped.set(true);
		} finally {
			((DLockRestarting)this.lock).restarting(false);
		}
		updateAndCheckClock(true);
		// If a nested restart replaced the latch, that call has already started its own checker
		// and released its latch, so this outer call stops here. A nested restart can come from
		// abandon_then_restart inside updateAndCheckClock.
		if(startupLatch != this.startupCD) {
			return;
		}
		
		this.clockChecker = startupUpdateAndCheckClock();
		this.startupCD.countDown();
	}
	
	/**
	 * Compares the time stored under clockPath with local time. If the stored time is ahead, the
	 * clock went back. A gap no larger than the session timeout is waited out once for twice its
	 * length and then checked again without compensation. Example: stored 10500, now 10200 and a
	 * timeout of 5000 give an offset of 300 and a wait of 600 ms. Otherwise the current time is
	 * written back.
	 */
	private void updateAndCheckClock(boolean tryCompensate) throws KDException {
		if(((DLockRestarting)this.lock).isRestarting()) {
			return;
		}
		this.lastCheckTimestamp = System.currentTimeMillis();
		// A missing or non-numeric value leaves lastTimestamp unchanged, so right after a restart
		// it stays -1, the check passes, and the current time is written.
		String value = this.lock.get(this.clockPath);
		//first startup or some one is fake
		if((value != null) && value.matches("\\d+")) {
			this.lastTimestamp = Long.parseLong(value);
		}
		
		if(this.lastTimestamp > this.lastCheckTimestamp) { //clock back
            final long offset = this.lastTimestamp - this.lastCheckTimestamp;
            if(tryCompensate && (offset <= this.conf.getSessionTimeout())) {
            	try {
					synchronized(this) {
						// wait releases this object's monitor while sleeping; offset << 1 doubles
						// the offset.
						this.wait(offset << 1);
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag but still runs the recheck.
					Thread.currentThread().interrupt();
				}
            	updateAndCheckClock(false);
            	return;
            }
			handleOnClockBack(this.lastCheckTimestamp, offset);
		} else {
			this.lock.set(this.clockPath, String.valueOf(this.lastCheckTimestamp));
		}
	}
	
	/**
	 * The default branch covers any strategy other than the two named ones. It closes the worker
	 * for good, notifies the group through the callback, and then throws.
	 */
	private void handleOnClockBack(long now, long offset) throws KDException {
		final String msg = this + Resources.getString("bos-id", "IDServiceImplWorker_0", null) + offset + "ms(" + this.clockPath + Resources.getString("bos-id", "IDServiceImplWorker_1", null) + formatTime(this.lastTimestamp) + Resources.getString("bos-id", "IDServiceImplWorker_2", null) + formatTime(now) + " ("+now+"ms)。";//NOSONAR
		IDServiceLog.debug(msg);
		final IDClockBackStrategy clockBackStrategy = this.conf.getClockBackStrategy();
		IDServiceLog.debug(Resources.getString("bos-id", "IDServiceImplWorker_3", null) + clockBackStrategy);
		
		switch (clockBackStrategy) {

		case abandon_then_restart: //Restart lock too(acquire new workid)
			doClose(true, false);
			restart();
			break;

		case ignore_then_continue:
			// Overwrites the stored time with the earlier local time, so later checks compare
			// against it.
			this.lock.set(this.clockPath, String.valueOf(now));
			break;
			
		default:
			doClose(true, true);
			if(this.removeMeCaseByClockBack != null) {
				this.removeMeCaseByClockBack.removeMeCaseByClockBack(this);
			}
			throw new KDException(BosErrorCode.bosId, msg);

		}
	}
	
	private String formatTime(long time) {
		synchronized(this.sdf) {
			return this.sdf.format(new Date(time));
		}
	}
	
	//Periodically update and check the clock with a timer
	private IDWorkerClockChecker startupUpdateAndCheckClock() {
		// Exceptions from a timed check, including the KDException thrown by the default strategy,
		// are only logged, so they do not end the Timer thread.
		return new IDWorkerClockChecker(this.workerId, ()->{
			try {
				updateAndCheckClock(true);
			} catch (Exception e) {
				IDServiceLog.debug(e.getMessage());
			}			
		}).start(this.conf.getSessionTimeout());
	}
	
	/**
	 * Polls once a second until a restart completes; a worker closed for good fails instead of
	 * waiting. Each call that gets through counts toward genTimes.
	 */
	private void checkStartup() {
		while (!this.startupped.get()) {
			if(this.closed.get()) {
				throw DLockUtil.asRuntimeException(new KDException(BosErrorCode.bosId, this + Resources.getString("bos-id", "IDServiceImplWorker_5", null)));
			}
			try {
				this.startupCD.await(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw DLockUtil.asRuntimeException(Resources.getString("bos-id", "IDServiceImplWorker_4", null) + ")" + ": " + e.getMessage(), e); //NOSONAR
			}
		}
		this.genTimes.incrementAndGet();
	}
	
	/**
	 * Recovers from a lost session. The first loop retries closing, up to reconnectCount times,
	 * until one close succeeds. The second loop closes and restarts up to reconnectCount times and
	 * applies the callback to the new lock after the first success. Neither loop marks the worker
	 * closed or clears the cache. If every restart fails, the last error is wrapped; a closed
	 * worker or a count of zero or less ends in the closed error.
	 */
	@Override
	public <T> T retryOnDisconnected(Function<DLock, T> reconnectCallBack) throws KDException {
		if(!closed.get()) {
			final int reconnectCount = this.conf.getSessionReconnectCount();
			for(int i=0; i < reconnectCount; i++) {
				try {
					this.doClose(false, false);
				} catch (Exception e) {
					DisCardUtil.discard(); //NOSONAR
					continue;
				}
				break;
			}
			
			Exception exception = null;
			for(int i=0; i<reconnectCount; i++) {
				try {
					this.doClose(false, false);
					this.restart();
				} catch (Exception e) {
					exception = e;
					continue;
				}
				return reconnectCallBack.apply(this.lock);
			}
			
			if(exception != null) {
				throw new KDException(BosErrorCode.bosId, exception.getMessage(), exception);
			}
		}
		
		throw new KDException(BosErrorCode.bosId, this + Resources.getString("bos-id", "IDServiceImplWorker_5", null));
	}
	
	@Override
	public int genIntId(String tenantId, String tablename) {
		return this.genIntIds(tenantId, tablename, 1)[0];
	}
	
	/**
	 * Lower-cases tenant and table, so the cache key and lock paths ignore case. With a batch size
	 * of 1 or less, each call goes to the lock store. Otherwise, when the cache holds fewer than
	 * count ids, it fetches max(batchSize, count) ids, returns the first count and caches the
	 * rest. Ids already cached stay for later calls. Example: batch 100, count 3, empty cache:
	 * fetch v..v+99, return v..v+2, cache v+3..v+99.
	 */
	@Override
	public int[] genIntIds(String tenantId, String tablename, final int count) {
		checkStartup();
		
		tenantId = tenantId == null ? null : tenantId.toLowerCase();
		tablename = tablename == null ? null : tablename.toLowerCase();
		
		int[] ret;
		if(this.batchSize <= 1) {
			return batchGenIntIds(tenantId, tablename, count);
		}
		
		//Serve from the per-key cache of pre-fetched ids
		final String key = tenantId + "#" + tablename;
		LinkedList<Integer> cachedIds = this.cachedIntIdMap.get(key);
		if(cachedIds == null) {
			// computeIfAbsent is used only on a miss, so concurrent first callers share one list.
			cachedIds = this.cachedIntIdMap.computeIfAbsent(key, k->new LinkedList<Integer>());
		}
		
		// Locking the list of one key lets other tables proceed in parallel.
		synchronized(cachedIds) {
			if(cachedIds.size() < count) {
				final int fetchSize = Math.max(this.batchSize, count);
				int[] ids = batchGenIntIds(tenantId, tablename, fetchSize);
				for(int i = count; i < ids.length; i++) {
					cachedIds.add(ids[i]);
				}
				if(count == 1) {
					return new int[] {ids[0]};
				}
				ret = new int[count];
				System.arraycopy(ids, 0, ret, 0, count);
				return ret;
			} else {
				ret = new int[count];
				for(int i=0; i<count; i++) {
					ret[i] = cachedIds.removeFirst();
				}
				return ret;
			}
		}
	}
	
	/**
	 * One counter advance reserves count consecutive values starting at the returned one.
	 */
	private int[] batchGenIntIds(String tenantId, String tablename, final int count) {
		try {
			final String lockPath = this.conf.getIntLockPath(tenantId, tablename);
			final String valuePath = this.conf.getIntValuePath(tenantId, tablename);
			final int from = this.getThenIncrement(lockPath, valuePath, count);
			if(count == 1) {
				return new int[] {from};
			}
			int[] ret = new int[count];
			for(int i=0; i<count; i++) {
				ret[i] = from + i;
			}
			return ret;
		} catch (Exception e) {
			throw DLockUtil.asRuntimeException(e); //NOSONAR
		}
	}
	
	@Override
	public long genLongId() {
		checkStartup();
		return this.genner.nextId();
	}
	
	@Override
	public long[] genLongIds(final int count) {
		checkStartup();
		final long[] ids = new long[count];
		for(int i = 0; i<count; i++) {
			ids[i] = this.genner.nextId();
		}
		return ids;
	}
	
	@Override
	public Date getCreateTime(long id) {
		return this.genner.getCreateTime(id);
	}

	private String getWorkerRootPath(String listPath, int workderId) {
		return listPath + "/" + workderId;
	}
	
	/**
	 * Under the long-id lock, first tries an abandoned id: one with a time node but no worker-list
	 * entry, whose recorded time is at least reuseDelay old. Otherwise it takes the lowest id in
	 * [0, maxWorkerCount) used by neither list. Example: a time of 1000000 with a delay of 40000
	 * allows reuse from 1040000. The id is claimed with an ephemeral worker-list node holding this
	 * host's address. If no id is free, it throws and lists the abandoned names.
	 */
	private int registWorkerId(String lockPath, final String workerListPath) throws KDException {
		return this.lock.lock(lockPath, new DLockHandler<Integer>() {
			@Override
			public Integer handle() throws KDException {
				final List<String> withTimeNodeNames = lock.getChildren(conf.getLongWorkerTimePath());
				final List<String> activingNodeNames = lock.getChildren(workerListPath);
				int id = -1;
				List<String> abandonNodeNames = new ArrayList<String>(withTimeNodeNames);
				abandonNodeNames.removeAll(activingNodeNames);
				
				for(String abandonNodeName : abandonNodeNames) {
					if(abandonNodeName.matches("\\d+")) {
						int workerId = Integer.parseInt(abandonNodeName);
						String ts = lock.get(conf.getLongWorkerTimePath(workerId));
						if(ts != null && ts.matches("\\d+") && ((Long.parseLong(ts) + reuseDelay) <= System.currentTimeMillis())) {
							id = workerId;
							break;
						}
					}
				}
				
				if(id == -1) {
					final Set<String> allExistNodeNames = new HashSet<String>(withTimeNodeNames.size() + 1);
					allExistNodeNames.addAll(withTimeNodeNames);
					allExistNodeNames.addAll(activingNodeNames);
					final Set<Integer> idSet = new HashSet<Integer>(allExistNodeNames.size());
					for(String nodeName : allExistNodeNames) {
						if(nodeName.matches("\\d+")) {
							idSet.add(Integer.valueOf(nodeName));
						}
					}
					int n = conf.getMaxWorkerCount();
					for(int i = 0; i < n; i++) {
						if(!idSet.contains(i)) {
							id = i;
							break;
						}
					}
				}
				
				if(id == -1) {
					String msg = Resources.getString("bos-id", "IDServiceImplWorker_6", null) + conf.getMaxWorkerCount() + ")";//NOSONAR
					if(abandonNodeNames.size() > 0) {
						msg += Resources.getString("bos-id", "IDServiceImplWorker_7", null) + abandonNodeNames;//NOSONAR
					}
					msg += "。";
					throw new KDException(BosErrorCode.bosId, msg); //NOSONAR
				}
				
				lock.setEphemeral(getWorkerRootPath(workerListPath, id), DLockUtil.getIpAddress());
				return id;
			}
		});
	}
	
	//Reads the current int value under the distributed lock and advances it by count.
	private int getThenIncrement(String lockPath, final String valuePath, final int count) throws KDException {
		return this.lock.lock(lockPath, new DLockHandler<Integer>() {
			@Override
			public Integer handle() throws KDException {
				String valueStr = lock.get(valuePath);
				// A missing or non-numeric stored value starts the counter at the configured
				// minimum.
				int value = conf.getIntIdMinValue();
				if((valueStr != null) && valueStr.matches("\\d+")) {
					value = Integer.parseInt(valueStr);
				}
				// Rejects a negative start or a sum past int range, writing nothing. Example:
				// value 2147483600 with count 100 exceeds MAX_VALUE - 100 and throws.
				if(value < 0 || (value > Integer.MAX_VALUE - count)) {
					throw new KDException(BosErrorCode.bosId, //NOSONAR
							Resources.getString("bos-id", "IDServiceImplWorker_8", null) + value + "，genIntId count=" + count + " @" + valuePath + "。");//NOSONAR
				}
				lock.set(valuePath, String.valueOf(value + count));
				return value;
			}
		});
	}

	@Override
	public void close() throws KDException {
		doClose(true, true);
	}
	
	/**
	 * clearCache drops reserved cached int ids. markClosed makes the close final, so checkStartup
	 * and retryOnDisconnected fail afterwards; only restart resets it. Any failure is wrapped in a
	 * KDException.
	 */
	private void doClose(boolean clearCache, boolean markClosed) throws KDException {
		try {
			this.startupped.set(false);
			if(markClosed) {
				this.closed.set(true);
			}
			if(this.lock != null) {
				this.lock.close();
			}
			if(this.clockChecker != null) {
				this.clockChecker.stop();
			}
			if(clearCache) {
				this.cachedIntIdMap.clear();
			}
		} catch (Exception e) {
			throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
		}
	}
	
	public boolean isClosed() {
		return this.closed.get();
	}
	
	public int getWorkerId() {
		return workerId;
	}
	
	@Override
	public String getStatus() {
		final StringBuilder ss = new StringBuilder();
		ss.append("\r\n    workerId=").append(workerId);
		ss.append("\r\n    clockPath=").append(clockPath);
		ss.append("\r\n    startupped=").append(this.startupped.get());
		ss.append("\r\n    active=").append(!closed.get());
		ss.append("\r\n    restartTimes=").append(this.restartTimes);
		ss.append("\r\n    genTimes=").append(genTimes.get());
		// Shows "-" before the first clock check.
		ss.append("\r\n    lastCheckTimestamp=").append((this.lastCheckTimestamp == -1) ? "-" : formatTime(this.lastCheckTimestamp));
		ss.append("\r\n    genner=").append(this.genner.getDescription());
		return ss.toString();
	}
	
	@Override
	public String toString() {
		return "IDServiceWorker-" + this.workerId;
	}

	@Override
	public IDRange getIDRangeOfDay(Date date) {
		return this.genner.getIDRangeOfDay(date);
	}
}
