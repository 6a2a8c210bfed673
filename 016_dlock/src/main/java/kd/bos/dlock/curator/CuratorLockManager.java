/*
 * Provides named distributed locks backed by ZooKeeper through Curator, plus admin calls to
 * inspect, force-unlock and remove lock nodes. createLock builds a DLock whose Curator mutex is
 * created lazily, in performance or stability mode, when it is first acquired. Reentrant locks are
 * tracked in a per-thread map keyed by full path, so only a thread's first acquire touches
 * ZooKeeper and only its last unlock releases. After a release, tryClear deletes the lock's
 * "locks" and "leases" children and the lock node in one transaction. getLockInfo reads a lock's
 * "leases" and "locks" children, and getAllLockInfo walks every client's tree with it.
 */
package kd.bos.dlock.curator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.bundle.Resources;
import kd.bos.dlock.AbstractDLock;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockManager;
import kd.bos.dlock.DLockMode;
import kd.bos.dlock.DLockUtil;
import kd.bos.exception.KDException;
import kd.bos.exception.KDExceptionKit;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.DisCardUtil;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundVersionable;
import org.apache.curator.framework.api.ExistsBuilder;
import org.apache.curator.framework.api.GetChildrenBuilder;
import org.apache.curator.framework.api.GetDataBuilder;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CuratorLockManager implements DLockManager {
	private static final Logger log = LoggerFactory.getLogger(CuratorLockManager.class);
	
	private static final String TRACER_NAME = "DLock";
	private static final String AUDIT_NAME = "dlock_cost";
	private static final String LEASE_PARENT = "leases";
	private static final String LOCK_PARENT = "locks";
	private static final String LOCK_ACQUIRED = "acquired";
	
	/**
	 * Shared results from getLockInfo: the first marks a lock node with no holder, which stops the
	 * tree walk; the second marks a node that is not a lock, or a failed read, which the walk
	 * descends into.
	 */
	private static final DLockInfoItem no_lockinfo_with_lockkey= new DLockInfoItem(null, true);
	private static final DLockInfoItem no_lockinfo_without_lockkey= new DLockInfoItem(null, false);
	
	private static class DLockInfoItem {
		private DLockInfo info;
		private boolean isLockKey;
		private DLockInfoItem(DLockInfo info, boolean isLockKey) {
			this.info= info;
			this.isLockKey= isLockKey;
		}
	}
	
	/**
	 * Holds one entry per full path per thread, so reentrancy counts never cross threads; a second
	 * thread locking the same path gets its own entry and must win the ZooKeeper mutex itself.
	 */
	private static final ThreadLocal<Map<String, ReentrantDLock>> thReentrantDLock= ThreadLocal.withInitial(()-> {
		return new HashMap<>();
	});
	
	private DLockMode defaultMode;
	private ZookeeperClientSplit zkClient;
	private String connectString;
	private final String rootPath;

	public CuratorLockManager(String connectString, String rootPath, DLockMode defaultMode) throws KDException {
		this.connectString= connectString;
		// A null root becomes the empty string; any other root is trimmed before it is joined to
		// lock paths.
		this.rootPath= rootPath ==null ?"" :rootPath.trim();
		this.defaultMode= defaultMode;
		this.start();
	}
	
	private void start() throws KDException {
		zkClient= new ZookeeperClientSplit(connectString);
	}
	
	/**
	 * Wraps a DLock with a hold count for one thread; canRelease is true once the count is zero or
	 * below, for example after two locks and two unlocks.
	 */
	static class ReentrantDLock {
		private DLock lock;
		private int ref;
		ReentrantDLock(DLock lock) {
			this.lock= lock;
			ref= 0;
		}
		void incRef() {
			ref++;
		}
		void decRef() {
			ref--;
		}
		boolean canRelease() {
			return ref<=0;
		}
	}

	private String getFullPath(String lockPath) {
		return DLockUtil.getFullPath(rootPath, lockPath.trim());
	}

	@Override
	public DLock createLock(String lockPath, String lockDesc, boolean reentrant) {
		// The client is chosen from lockPath, the same argument that getLockInfo, forceUnlock and
		// forceClear pass when they pick a client.
		CuratorFramework client= zkClient.getBalanceClient(lockPath);
		String fullPath= getFullPath(lockPath);
		// For a reentrant request, a thread that already registered this path gets its existing
		// DLock back, so all its lock and unlock calls hit one hold count.
		if (reentrant) {
			ReentrantDLock rlock= thReentrantDLock.get().get(fullPath);
			if (rlock != null)
				return rlock.lock;
		}
		
		DLock lock= new AbstractDLock() {
			private static final String TRACER_ACQUIRE_NAME = "acquire";
			private static final String TRACER_PATH_TAG_NAME = "path";
			// acquired guards unlock, so unlocking a lock that was never taken does nothing; mutex
			// is cleared after each release, so the next acquire rebuilds it in the current
			// lockMode.
			private boolean acquired= false;
			private DLockMode lockMode= defaultMode;
			private InterProcessLock mutex;
	
			@Override
			public String[] getLockAccountIds() {
				GetChildrenBuilder getChildren= client.getChildren();
				try {
					// Lists the siblings of the root node (the part of rootPath before its last
					// '/'); a rootPath without '/' makes substring throw, and that, like any
					// ZooKeeper error, yields empty_strings.
					String path = rootPath.substring(0, rootPath.lastIndexOf('/'));
					List<String> accountIds= getChildren.forPath(path);
					if (!accountIds.isEmpty()) {
						Set<String> ret = getPrefixAccountIds("__dlock__", accountIds);
						if (!ret.isEmpty()) {
							return ret.toArray(new String[ret.size()]);
						}
					}
				}catch (Exception e) {
					DisCardUtil.discard();
				}
				return empty_strings;
			}
			
			// Keeps only names with the prefix and strips it, for example "__dlock__100" gives
			// "100"; the TreeSet sorts the ids and drops duplicates.
			private Set<String> getPrefixAccountIds(String prefix, List<String> accountIds) {
				Set<String> ret = new TreeSet<>();
				for(String key: accountIds) {
					if(key.startsWith(prefix)) {
						ret.add(key.substring(prefix.length()));
					}
				}
				return ret;
			}
	
			// With ensureCreate false, a missing mutex is an error; that path is only used by
			// release. fastMode and stableMode only take effect when the mutex is next built here.
			private InterProcessLock getMutex(boolean ensureCreate) {
				if (mutex == null) {
					if (!ensureCreate) {
						throw new IllegalStateException(Resources.getString("bos-dlock", "CuratorLockManager_0", null));
					}
					switch (lockMode) {
					case performance:
						mutex = new InterProcessMutexPerformance(client, fullPath, lockDesc);
						break;
					case stability:
						mutex = new InterProcessMutexStability(client, fullPath, lockDesc);
						break;
					default:
						throw new UnsupportedOperationException("Unsupproted mode: " + lockMode);
					}
				}
				return mutex;
			}
	
			@Override
			public void lock() {
				try {
					CuratorLockManager.log.info("acquire lock " + lockPath + "...");
					if (reentrant) {
						// The first entry (count zero) goes to ZooKeeper; every call, first or
						// nested, then raises the count, so three lock calls need three unlock
						// calls.
						ReentrantDLock rd = thReentrantDLock.get().computeIfAbsent(fullPath, k -> new ReentrantDLock(this));
						if (rd.ref <= 0) {
							tryAcquire();
						} 
						rd.incRef();
					} else {
						tryAcquire();
					}
					CuratorLockManager.log.info("acquired lock " + lockPath);
				} catch (Exception e) {
					CuratorLockManager.log.error("acquire lock failed: " + fullPath, e);
					throw KDExceptionKit.wrapRuntimeException(e);
				}
			}
	
			private void tryAcquire() throws Exception {
				// The trace span, memory trace and audit record are all closed when this block
				// ends, whether acquire succeeds or throws, so they time the blocking wait.
				try(TraceSpan ts= Tracer.create(TRACER_NAME, TRACER_ACQUIRE_NAME);
					MemSpanTrace mst= MemSpanTrace.create(TRACER_NAME, TRACER_ACQUIRE_NAME);
					Auditable audit= Audit.audit(AUDIT_NAME, lockPath) ) {
					mst.addTag(TRACER_PATH_TAG_NAME, lockPath);
					ts.addTag(TRACER_PATH_TAG_NAME, lockPath);
					this.getMutex(true).acquire();
					acquired = true;
				}
			}
	
			@Override
			public boolean tryLock(long timeoutMillis) {
				try {
					CuratorLockManager.log.info("acquire lock " + lockPath + "...");
					if (reentrant) {
						ReentrantDLock rd = thReentrantDLock.get().computeIfAbsent(fullPath, k -> new ReentrantDLock(this));
						// A thread that already holds the lock returns true at once and ignores
						// the timeout; otherwise the count is raised only after a successful timed
						// acquire.
						if (rd.ref > 0) {
							rd.incRef();
							CuratorLockManager.log.info("acquired lock " + lockPath);
							return true;
						} else {
							if (this.getMutex(true).acquire(timeoutMillis, TimeUnit.MILLISECONDS)) {
								acquired = true;
								rd.incRef();
								CuratorLockManager.log.info("acquired lock " + lockPath);
								return true;
							}
						}
					} else {
						if (!this.getMutex(true).acquire(timeoutMillis, TimeUnit.MILLISECONDS)) {
							return false;
						}
						acquired = true;
						CuratorLockManager.log.info("acquired lock " + lockPath);
						return true;
					}
					return false;
				} catch (Exception e) {
					CuratorLockManager.log.error("acquire lock failed: " + fullPath, e);
					throw KDExceptionKit.wrapRuntimeException(e);
				}
			}
			
			@Override
			public boolean tryLock() {
				// Waits at most one millisecond.
				return tryLock(1);
			}
	
			@Override
			public void unlock() {
				if (!acquired)
					return;
				try {
					CuratorLockManager.log.info("release lock " + lockPath + "...");
					if (reentrant) {
						// A missing entry means this thread never locked the path through the
						// reentrant map; the IllegalStateException is wrapped by the catch below.
						ReentrantDLock rd = thReentrantDLock.get().get(fullPath);
						if(rd==null) {
							throw new IllegalStateException(Resources.getString("bos-dlock", "CuratorLockManager_1", null));
						}
						rd.decRef();
						// Only the unlock that brings the count to zero releases ZooKeeper, drops
						// the thread's map entry and tries to delete the now empty nodes.
						if (rd.canRelease()) {
							getMutex(false).release();
							mutex = null;
							acquired = false;
							thReentrantDLock.get().remove(fullPath);
							CuratorLockManager.this.tryClear(client, fullPath);
						}
					} else {
						getMutex(false).release();
						mutex = null;
						acquired = false;
						CuratorLockManager.this.tryClear(client, fullPath);
					}
				} catch (Exception e) {
					CuratorLockManager.log.error("unlock failed: " + fullPath, e);
					throw KDExceptionKit.wrapRuntimeException(e);
				}
				
			}
			
			@Override
			public void close() {
				unlock();
			}
	
			@Override
			public DLock fastMode() {
				lockMode= DLockMode.performance;
				return this;
			}
			
			@Override
			public DLock stableMode() {
				lockMode= DLockMode.stability;
				return this;
			}
		};
	
		// The wrapper starts at count zero, so the first lock or tryLock on this thread finds it
		// via computeIfAbsent and goes to ZooKeeper.
		if (reentrant) {
			thReentrantDLock.get().put(fullPath, new ReentrantDLock(lock));
		}
		return lock;
	}
	
	/**
	 * The three deletes run as one ZooKeeper transaction, so none of them happens unless all
	 * succeed: a waiter's child under "locks" or a missing node makes the whole delete fail, and
	 * that failure is ignored.
	 */
	private void tryClear(CuratorFramework client, String fullPath) {
		try {
			client.transaction().forOperations(
					client.transactionOp().delete().forPath(fullPath + '/' + LOCK_PARENT),
					client.transactionOp().delete().forPath(fullPath + '/' + LEASE_PARENT),
					client.transactionOp().delete().forPath(fullPath)
					);
		}catch(KeeperException.NotEmptyException | KeeperException.NoNodeException e) {
			DisCardUtil.discard();
			//ignored;
		}catch(Exception e) {
			DisCardUtil.discard();
		}
	}
	
	@Override
	public Map<String, DLockInfo> getAllLockInfo() {
		Map<String, DLockInfo> ret= new HashMap<>();
		try {
			// Each client is read on its own; a failure is logged and skipped, so the map holds
			// the locks of the clients that could be read.
			for(CuratorFramework client: this.zkClient.getClients()) {
				try {
				GetChildrenBuilder getChildren = client.getChildren();
				ExistsBuilder checkExists= client.checkExists();
				GetDataBuilder getData= client.getData();
				
				String path= getFullPath("");
				// getFullPath("") is the root-only path, and its last character is removed before
				// its children are listed.
				path= path.substring(0, path.length()-1);
				List<String> children= getChildren.forPath(path);
				for(String key: children) {
					getAllLockInfo(key, ret, getChildren, checkExists, getData);
				}
				}catch (Exception e) {
					log.warn("list lock info failed on one zookeeper client, its locks are missing from the result", e);
				}
			}
		}catch (Exception e) {
			DisCardUtil.discard();
			//ignore;
		}
		return ret;
	}
	
	/**
	 * Records keys that have a holder; a lock node with no holder is a leaf and is skipped; any
	 * other node is treated as a folder whose children are walked with slash-joined keys, such as
	 * "a" then "a/b". Errors listing children end that branch.
	 */
	private void getAllLockInfo(String longKey, Map<String, DLockInfo> map, 
			GetChildrenBuilder getChildren, ExistsBuilder checkExists, GetDataBuilder getData) {
		DLockInfoItem di= getLockInfo(longKey, getChildren, checkExists, getData);
		if (di.info!=null) {
			map.put(longKey, di.info);
		} else if (!di.isLockKey) {
			try {
				List<String> children_leaf= getChildren.forPath(getFullPath(longKey));
				for (String key : children_leaf) {
					String subKey= longKey+'/'+key;
					getAllLockInfo(subKey, map, getChildren, checkExists, getData);
				}
			}catch (Exception e) {
				DisCardUtil.discard();
				//ignore;
			}
		}
	}

	@Override
	public DLockInfo getLockInfo(String key) {
		// Returns null when the key is not a lock node, has no holder, or its read fails.
		return getLockInfo(key, zkClient.getBalanceClient(key).getChildren(), zkClient.getBalanceClient(key).checkExists(), zkClient.getBalanceClient(key).getData()).info;
	}

	private DLockInfoItem getLockInfo(String key, GetChildrenBuilder getChildren, 
			ExistsBuilder checkExists, GetDataBuilder getData) {
		try {
			String value= null;//lockDesc
			long ephemeralOwner= 0;
			long ctime= 0;
			int waitingLocks= 0;

			String leasesPath= getFullPath(key + '/' + LEASE_PARENT);
			Stat leasesStat= checkExists.forPath(leasesPath);
			// Without a "leases" child the key is not a lock node, and the walk may descend into
			// it.
			if (leasesStat == null) {
				//seems not a available lockKey
				return no_lockinfo_without_lockkey;
			}

			if (leasesStat.getNumChildren()<=0) {
				//seems a available lockKey
				return no_lockinfo_with_lockkey;
			}

			// The description comes from the first lease listed, while the owner session and
			// creation time come from the lease with the earliest ctime; with two leases created
			// at 5 and 3, the one at 3 wins.
			List<String> lockIds = getChildren.forPath(leasesPath);
			for(String lockId: lockIds) {
				String lockIdPath= leasesPath+'/'+lockId;
				if (value == null) {
					value = new String(getData.forPath(lockIdPath), "UTF-8");
				}
				Stat idStat= checkExists.forPath(lockIdPath);
				if (ctime==0 || ctime>idStat.getCtime()) {//earliest
					ctime= idStat.getCtime();
					ephemeralOwner= idStat.getEphemeralOwner();
				}
			}

			// Waiting lockers are counted as the children of the "locks" node, or zero when it is
			// absent.
			String locksPath= getFullPath(key + '/' + LOCK_PARENT);
			Stat locksStat= checkExists.forPath(locksPath);
			if (locksStat != null) {
				waitingLocks += locksStat.getNumChildren();
			}

			return new DLockInfoItem(new DLockInfo(key, getFullPath(""), 
					value, ephemeralOwner, ctime, 0, waitingLocks), true);
		}catch (Exception e) {
			DisCardUtil.discard();
		}
		return no_lockinfo_without_lockkey;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void forceUnlock(String... keys) {
		if (keys == null || keys.length <= 0) {
			return;
		}
		try {
			for(String key: keys) {
				BackgroundVersionable deleter= this.zkClient.getBalanceClient(key).delete().deletingChildrenIfNeeded();
				String path= getFullPath(key);
				try {
					deleter.forPath(path + '/' + LOCK_ACQUIRED);
				}catch (KeeperException.NoNodeException e) {
					DisCardUtil.discard();
					//ignore
				}
				try {
					deleter.forPath(path + '/' + LEASE_PARENT);
				}catch (KeeperException.NoNodeException e) {
					DisCardUtil.discard();
					// ignore
				}
			}
		}catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void forceClear(String... keys) {
		if (keys == null || keys.length <= 0) {
			return;
		}
		try {
			for(String key: keys) {
				BackgroundVersionable deleter= this.zkClient.getBalanceClient(key).delete().deletingChildrenIfNeeded();
				String path= getFullPath(key);
				try {
					deleter.forPath(path);
				}catch (KeeperException.NoNodeException e) {
					DisCardUtil.discard();
					//ignore
				}
			}
		}catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}
}
