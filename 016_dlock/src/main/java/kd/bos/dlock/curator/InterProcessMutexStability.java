/*
 * Adds to the performance mutex an "acquired" child under the lock path that stores this process's
 * instance id once the semaphore is won. If an old "acquired" node is found, the lock is refused
 * when it names this same instance or an instance that DLockUtil reports alive; otherwise the
 * stale node is deleted and replaced. Every failure after the semaphore is won gives the semaphore
 * back, and release removes the node before releasing the semaphore. The acquired flag keeps
 * acquire and release paired on one instance.
 */
package kd.bos.dlock.curator;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kd.bos.bundle.Resources;
import kd.bos.dlock.DLockUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.util.DisCardUtil;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterProcessMutexStability extends InterProcessMutexPerformance {
	public static final String LOCK_ACQUIRED = "acquired";

	public static final String DLOCK_PROJECT_NAME = "bos-dlock";

	/**
	 * The instance id is read once per class load and compared byte for byte with the stored node
	 * data.
	 */
	private static final String ACQUIRED_INSTANCE = Instance.getInstanceId();
	private static final byte[] ACQUIRED_INSTANCE_BYTES = ACQUIRED_INSTANCE.getBytes(StandardCharsets.UTF_8);
	private static final Logger log = LoggerFactory.getLogger(InterProcessMutexStability.class);
	
	private final String path;
	private final String pathAcquired;
	private boolean acquired = false;

	public InterProcessMutexStability(CuratorFramework client, String path) {
		this(client, path, null);
	}

	public InterProcessMutexStability(CuratorFramework client, String path, String value) {
		super(client, path, value);
		this.path = path;
		this.pathAcquired = path + '/' + LOCK_ACQUIRED;
	}

	@Override
	public void acquire() throws KDException {
		this.beforeAcquired();
		super.acquire();
		this.makeAcquired();
	}

	@Override
	public boolean acquire(long time, TimeUnit unit) throws KDException {
		this.beforeAcquired();
		boolean result = super.acquire(time, unit);
		if (result) {
			this.makeAcquired();
		}
		return result;
	}

	private void beforeAcquired() {
		if (this.acquired) {
			throw new IllegalStateException("Has acquired");
		}
	}
	
	private void makeAcquired() throws KDException { 
			try {
				// The flag is set first because release refuses to run when it is false; that lets
				// the catch below give back the semaphore if the check or the create fails.
				this.acquired = true;
				if (this.client.checkExists().forPath(this.pathAcquired) != null) {
					this.checkExistsPath();
				}
				// Curator's create without a mode makes a persistent node, so it outlives the
				// session; this is why stale nodes must be checked for.
				this.client.create().forPath(this.pathAcquired, ACQUIRED_INSTANCE_BYTES);
			}catch (Exception e) {
				// checkExistsPath already clears the flag and releases when it refuses, so the
				// flag stays false there and the semaphore is not released twice.
				if (this.acquired) {
					try {
						this.release();
					}catch (Exception e1) {
						e.addSuppressed(e1);
					}
				}
				throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
			}
	}
	
	private void checkExistsPath() throws Exception {
		boolean neednotReleaseEphemeral= false;
		try {
			byte[] data= this.client.getData().forPath(this.pathAcquired);
			// Matching bytes mean this same instance already wrote the node, so the lock is
			// refused.
			if (Arrays.equals(data, ACQUIRED_INSTANCE_BYTES)) {
				throw new RuntimeException(Resources.getString(DLOCK_PROJECT_NAME, "InterProcessMutexStability_0", null)
						+ACQUIRED_INSTANCE+Resources.getString(DLOCK_PROJECT_NAME, "InterProcessMutexStability_1", null)
						+this.path+Resources.getString(DLOCK_PROJECT_NAME, "InterProcessMutexStability_2", null));
			}
			String ownerInstanceId= new String(data, StandardCharsets.UTF_8);
			if (DLockUtil.isInstanceAlive(ownerInstanceId)) {
				throw new RuntimeException(Resources.getString(DLOCK_PROJECT_NAME, "InterProcessMutexStability_3", null)
				+ownerInstanceId+Resources.getString(DLOCK_PROJECT_NAME, "InterProcessMutexStability_4", null)
				+this.path+Resources.getString(DLOCK_PROJECT_NAME, "InterProcessMutexStability_2", null));
			}
			// Setting this before the delete means a failure of the delete itself does not release
			// the semaphore here; makeAcquired's catch does that instead, as the flag is still
			// true.
			neednotReleaseEphemeral= true;
			this.client.delete().forPath(this.pathAcquired);
		} finally {
			if (!neednotReleaseEphemeral) {
				this.acquired = false;
				super.release();
			}
		}
	}

	@Override
	public void release() throws KDException {
		if (!this.acquired) {
			throw new IllegalStateException("Not acquired");
		}
		try {
			// guaranteed makes Curator keep retrying the delete in the background if it fails. A
			// missing node is only logged, and the finally always clears the flag and releases the
			// semaphore before any other error is rethrown.
			this.client.delete().guaranteed().forPath(this.pathAcquired);
		} catch (KeeperException.NoNodeException e) {
			log.warn("release exception:{}", e.getMessage());
		}catch (Exception e) {
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}finally{
			this.acquired = false;
			super.release();
		}
	}
}
