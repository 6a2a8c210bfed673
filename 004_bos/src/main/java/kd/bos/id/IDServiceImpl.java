/*
 * Pools a group of workers, each built in the constructor from the same configuration, and routes
 * each id request to one of them. Int-id calls take a worker from a blocking free queue, so a
 * worker serves one such call at a time, and then give it back. Long-id, create-time and day-range
 * calls pick a worker from the full list without waiting. A worker that closes for good after its
 * clock goes back calls removeWorker, which shrinks the count and both collections under this
 * object's monitor. close marks the service terminated, wakes the status thread, waits for the
 * pooled workers to come back, then closes them.
 */
package kd.bos.id;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bundle.Resources;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lock.DLockUtil;

/**
 * IDService, manage Worker(IDGenner).
 *
 * IDService manages a group of IDWorkers. A IDWorker is a IDGenner act as a worker, which is associated to a distributed lock session.
 *
 */
class IDServiceImpl implements IDService, AutoCloseable {
	
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set once by close. After that gen rejects every call and the status thread leaves its loop.
	 */
	private final AtomicBoolean terminaled = new AtomicBoolean(false);
	/**
	 * Round-robin counter for no-wait calls; only its value modulo workerCount is used.
	 */
	private final AtomicInteger noWaitRound = new AtomicInteger();
	
	private final IDServiceConf conf;
	/**
	 * Idle workers for waiting calls. Its capacity of 1000 bounds the group size, because add
	 * throws once the queue is full.
	 */
	private final BlockingQueue<IDServiceImplWorker> freeWorkerQueue;
	/**
	 * Every live worker, in creation order; used for round-robin picks and status, and shrunk by
	 * removeWorker.
	 */
	private final List<IDServiceImplWorker> allWorkerList;
	private final String groupId = UUID.randomUUID().toString();
	private final AtomicLong genTimes = new AtomicLong();
	
	private final Date startTime;
	private final Date startupTime;
	/**
	 * Live worker count. It starts at the configured group size and drops by one per removeWorker;
	 * gen's indexing and close's wait depend on it.
	 */
	private int workerCount;
	
	/**
	 * Monitor the status thread sleeps on, so close can wake it before the interval ends.
	 */
	private final Object stopSemaphoreLock = new byte[0];

    @Deprecated
    public IDServiceImpl() {
        this.conf = null;
        this.freeWorkerQueue = null;
        this.allWorkerList = null;
        this.startTime = null;
        this.startupTime = null;
        this.workerCount = 0;
    }

	/**
	 * Each worker registers its worker id in the lock store while it is being constructed, so a
	 * registration failure ends this constructor with a KDException. The free queue is filled
	 * first and then copied into the full list, so both start with the same workers in the same
	 * order.
	 */
	public IDServiceImpl(IDServiceConf conf) throws KDException {
		this.startTime = new Date();
		this.conf = conf;
		this.workerCount = conf.getGroupWorkers();
		IDServiceLog.debug(Resources.get("bos-id", "IDServiceImpl_0", "Start IDService: ") + "WorkerCount="+this.workerCount+"...");
		this.freeWorkerQueue = new LinkedBlockingQueue<IDServiceImplWorker>(1000);
		this.allWorkerList = new ArrayList<IDServiceImplWorker>(this.workerCount);
		for(int i = 0; i < this.workerCount; i++) {
			// The callback lets a worker drop itself from this group when its clock-back strategy
			// closes it for good.
			this.freeWorkerQueue.add(new IDServiceImplWorker(conf, worker->removeWorker(worker)));
		}
		this.allWorkerList.addAll(this.freeWorkerQueue);
		
		// A TreeSet makes the logged worker ids appear sorted.
		Set<Integer> workerIdSet = new TreeSet<Integer>();
		for(IDServiceImplWorker worker : this.allWorkerList) {
			workerIdSet.add(worker.getWorkerId());
		}
		IDServiceLog.debug(Resources.get("bos-id", "IDServiceImpl_1", "IDService started: GroupId=") + this.groupId + ", WorkerId=" + workerIdSet + ".");
		this.startupTime = new Date();
		startLogStatus();
	}
	
	/**
	 * With a positive interval, starts a daemon thread that logs status once per interval until
	 * terminated; zero or less disables it. Being a daemon, the thread does not keep the JVM
	 * alive.
	 */
	private void startLogStatus() {
		final int logStatusInterval = conf.getLogStatusInterval();
         if(logStatusInterval > 0) {
        	 Thread t = new Thread() {
        		 @Override
        		 public void run() {
					while (!IDServiceImpl.this.terminaled.get()) {
						IDServiceLog.debug(getStatus());
						synchronized (stopSemaphoreLock) {
							try {
								// The timed wait is the sleep between logs; notifyAll in close
								// cuts it short so the loop sees terminaled and exits.
								stopSemaphoreLock.wait(logStatusInterval);
							} catch (InterruptedException e) {
								return;
							}
						}
					}
        		 }
        	 };
        	 t.setDaemon(true);
        	 t.start();
         }
	}
	
	/**
	 * Synchronized so it cannot interleave with the round-robin pick in gen, which reads
	 * workerCount and allWorkerList under the same monitor.
	 */
	private synchronized void removeWorker(IDServiceImplWorker worker) {//NOSONAR
		this.workerCount--;
		this.allWorkerList.remove(worker);//NOSONAR
		this.freeWorkerQueue.remove(worker);
		IDServiceLog.debug(Resources.getString("bos-id", "IDServiceImpl_2", null) + worker + "。(GroupId="+this.groupId+")");
	}
	
	@FunctionalInterface
	static interface CallWoker<T> {
		T genId(IDService service);
	}
	
	/**
	 * Example of a round-robin pick: with 3 workers and the counter at 7, the index is 7 % 3 = 1.
	 * Math.abs keeps the index non-negative after the counter wraps past Integer.MAX_VALUE.
	 */
	private <T> T gen(CallWoker<T> call, boolean noWait) {
		if(terminaled.get()) {
			throw new IllegalStateException(Resources.getString("bos-id", "IDServiceImpl_3", null) + this.groupId + ")"); //NOSONAR
		}
		
		genTimes.incrementAndGet();
		
		if(noWait) { //round-robin over all workers without waiting
			IDServiceImplWorker rw;
			synchronized (this) {
				if(workerCount == 1) {
					rw = this.allWorkerList.get(0);
				} else if(workerCount == 0) {
					throw new IllegalStateException(Resources.getString("bos-id", "IDServiceImpl_4", null) + this.groupId + ")"); //NOSONAR
				} else {
					rw = this.allWorkerList.get(Math.abs(noWaitRound.getAndIncrement() % workerCount));
				}
			}
			return call.genId(rw);
		}
		
		IDServiceImplWorker ws;
		try {
			// take blocks until a worker is free, so at most workerCount waiting calls run at
			// once.
			ws = this.freeWorkerQueue.take();
			try {
				return call.genId(ws);
			} finally {
				// A worker that closed itself during the call is not put back into the pool.
				if (!ws.isClosed()) {
					this.freeWorkerQueue.put(ws);
				}
				// Wakes close, which waits on this queue's monitor until the pooled workers are
				// back.
				synchronized (this.freeWorkerQueue) {
					this.freeWorkerQueue.notifyAll();
				}
			}
		} catch (Exception e) {
			// Checked exceptions, including interrupts from take or put, leave as runtime
			// exceptions.
			throw DLockUtil.asRuntimeException(e);
		}
	}

	@Override
	public int genIntId(String tenantId, String tablename) {
		return this.gen(w->w.genIntId(tenantId, tablename), false);
	}
	
	@Override
	public int[] genIntIds(String tenantId, String tablename, int count) {
		return this.gen(w->w.genIntIds(tenantId, tablename, count), false);
	}
	
	@Override
	public long genLongId() {
		return this.gen(w->w.genLongId(), true);
	}
	
	@Override
	public long[] genLongIds(int count) {
		return this.gen(w->w.genLongIds(count), true);
	}
	
	@Override
	public Date getCreateTime(long id) {
		return this.gen(w->w.getCreateTime(id), true);
	}

	@Override
	public void close() throws KDException {
		IDServiceLog.debug(Resources.getString("bos-id", "IDServiceImpl_5", null) + this.groupId + ")");
		this.terminaled.set(true);
		synchronized (this.stopSemaphoreLock) {
			this.stopSemaphoreLock.notifyAll();
		}
		
		synchronized(this.freeWorkerQueue) {
			// Waits for in-flight waiting calls to return their workers; each return ends with a
			// notifyAll in gen. Round-robin calls never take a worker from the queue, so close
			// does not wait for them.
			while(this.freeWorkerQueue.size() < this.workerCount) {
				try {
					this.freeWorkerQueue.wait();
				} catch (InterruptedException e) {
					throw new KDException(BosErrorCode.bosId, e.getMessage(), e); //NOSONAR
				}
			}
		}
		
		for(IDServiceImplWorker w : this.freeWorkerQueue) {//NOSONAR
			// Closing a worker ends its lock session and stops its clock timer.
			w.close();
		}

		IDServiceLog.debug(Resources.getString("bos-id", "IDServiceImpl_6", null) + getStatus());
		IDServiceLog.debug(Resources.getString("bos-id", "IDServiceImpl_7", null) + this.groupId + ")");
	}
	
	@Override
	public String getStatus() {
		final StringBuilder ss = new StringBuilder(1024);
		ss.append("\r\n[conf]");
		ss.append(this.conf.getStatus());
		ss.append("\r\n[group]");
		ss.append("\r\n    groupId=").append(groupId);
		synchronized (sdf) {
			ss.append("\r\n    startTime=").append(sdf.format(startTime));
			ss.append("\r\n    startupTime=").append(sdf.format(startupTime));
		}
		ss.append("\r\n    active=").append(!terminaled.get());
		ss.append("\r\n    genTimes=").append(genTimes.get());
		// Busy means listed as live but not currently in the free queue.
		ss.append("\r\n    busyWorker=").append(allWorkerList.size() - freeWorkerQueue.size());
		ss.append("\r\n    healthyWorker=").append(allWorkerList.size());
		// Configured group size minus live count, which is the number of workers removed by
		// removeWorker.
		ss.append("\r\n    deadWorker=").append(conf.getGroupWorkers() - workerCount);
		
		int i = 1;
		for(IDServiceImplWorker worker : allWorkerList) {
			ss.append("\r\n[worker-").append(i++).append(']');
			ss.append(worker.getStatus());
		}
			
		return ss.toString();
	}
	
	@Override
	public String toString() {
		return "IDService-" + this.groupId + ": free=" + this.freeWorkerQueue + " total=" + workerCount;
	}

	@Override
	public IDRange getIDRangeOfDay(Date date) {
		return this.gen(w->w.getIDRangeOfDay(date), true);
	}
}
