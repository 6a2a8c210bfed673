/*
 * Implements a ZooKeeper mutex as a Curator semaphore that allows a single lease. After a lease is
 * won, a description built from host address, constructing thread and caller text is written into
 * that lease node, which getLockInfo later reads. If that write fails, the lease is closed again,
 * so a failed acquire never leaves the lock held. release closes the lease and removes the
 * watchers this instance registered.
 */
package kd.bos.dlock.curator;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import kd.bos.dlock.DLockUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.DisCardUtil;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.WatcherRemoveCuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreV2;
import org.apache.curator.framework.recipes.locks.Lease;
import org.apache.curator.utils.ZKPaths;

public class InterProcessMutexPerformance implements InterProcessLock {
	private static final String LEASE_PARENT = "leases";
	protected final InterProcessSemaphoreV2 semaphore;
	protected final CuratorFramework client;
	private final WatcherRemoveCuratorFramework watcherRemoveClient;
	/**
	 * Non-null exactly while a lease is held; acquire sets it, and release clears it before
	 * closing the lease.
	 */
	private volatile Lease lease;
	private final String leasesPath;
	private byte[] valueBytes;
	
	public InterProcessMutexPerformance(CuratorFramework client, String path) {
		this(client, path, null);
	}
	
	public InterProcessMutexPerformance(CuratorFramework client, String path, String value) {
		this.client= client;
		this.watcherRemoveClient= client.newWatcherRemoveCuratorFramework();
		// A limit of one lease makes the semaphore behave as a mutex.
		this.semaphore = new InterProcessSemaphoreV2(this.watcherRemoveClient, path, 1);
		// The thread is captured when the object is built, not when acquire runs, so the
		// description names the constructing thread.
		value= DLockUtil.getHostAddress()+'#'+Thread.currentThread()+'#'+(value==null?"":value);
		try {
			this.valueBytes= value.getBytes("UTF-8");
		}catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		this.leasesPath= ZKPaths.makePath(path, LEASE_PARENT);
	}
	
	private void setLockDesc() throws Exception {
		this.client.setData().forPath(this.leasesPath + '/' + this.lease.getNodeName(), this.valueBytes);
	}
	
	@Override
	public void acquire() throws KDException {
		try {
			this.lease= this.semaphore.acquire();
		}catch (Exception e) {
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
		try {
			this.setLockDesc();
		}catch (Exception e) {
			try {
				this.lease.close();
			}catch (IOException ex) {
				DisCardUtil.discard();
				//ignore
			}
			this.lease= null;
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
	}
	
	@Override
	public boolean acquire(long time, TimeUnit unit) throws KDException {
		Lease acquiredLease= null;
		try {
			acquiredLease= this.semaphore.acquire(time, unit);
		}catch (Exception e) {
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
		if (acquiredLease==null) {
			return false;
		}
		// A null lease means the timeout passed without the lock being won, and no state changes.
		this.lease= acquiredLease;
		try {
			this.setLockDesc();
		}catch (Exception e) {
			try {
				this.lease.close();
			}catch (IOException ex) {
				DisCardUtil.discard();
				//ignore
			}
			this.lease= null;
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
		return true;
	}

	@Override
	public void release() throws KDException {
		try {
			Lease lease= this.lease;
			Preconditions.checkState(lease != null, "Not acquired");
			// The field is cleared before closing, so even if close fails the object no longer
			// reports itself as held, and a second release fails the precondition.
			this.lease= null;
			lease.close();
			// Uses the watcher-removing wrapper so watches left by waits on this instance are
			// cleared.
			this.watcherRemoveClient.removeWatchers();
		}catch (Exception e) {
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
	}

	public boolean isAcquiredInThisProcess() {
		return lease != null;
	}
}
