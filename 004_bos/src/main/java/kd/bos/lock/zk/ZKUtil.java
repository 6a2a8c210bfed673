/*
 * Helpers for ZooKeeper locking that pause between retries, delete subtrees, and create nodes
 * along with any missing parents. create makes sure the parent exists through
 * ensureCreateParentPath, which recurses toward the root on NoNodeException and then creates
 * persistent parents on the way back down. ZKAuth supplies two ACL lists: open, or admin-digest
 * with read for anyone.
 */
package kd.bos.lock.zk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.lock.DLockUtil;
import kd.bos.util.DisCardUtil;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;

class ZKUtil {
	protected static final int OPT_RETRY_COUNT = 10;
	protected static final long OPT_RETRY_DELAY = 500;

	protected static final int DLOCK_MAX_HOLD_TIME = 7200 * 1000;// 2 hour

	/**
	 * Sleeps attemptCount times retryDelay, so waits grow linearly: attempt 3 with a 500 ms delay
	 * sleeps 1500 ms, and attempt 0 returns at once.
	 */
	static void retryDelay(int attemptCount, long retryDelay) {
		if (attemptCount > 0) {
			try {
				Thread.sleep(attemptCount * retryDelay);
			} catch (InterruptedException e) {
				DisCardUtil.discard();
			}
		}
	}

	static void deleteRecursive(ZooKeeper zk, String path) throws InterruptedException, KeeperException {
		try {
			// A node that is already gone counts as deleted, so repeating the delete does no harm.
			org.apache.zookeeper.ZKUtil.deleteRecursive(zk, path);
		} catch (KeeperException.NoNodeException e) {
			DisCardUtil.discard();
		}
	}

	static String create(ZooKeeper zk, String path, byte[] data, List<ACL> acl, CreateMode createMode) throws KeeperException, InterruptedException {
		int index = path.lastIndexOf('/');
		// Index 0 means the node sits right under the root, as "/a", so no parent is ensured; for
		// "/a/b/c" the parent "/a/b" is ensured.
		if (index > 0) {
			ensureCreateParentPath(zk, path.substring(0, index),acl);
		}
		try {
			return zk.create(path, data, acl, createMode);
		} catch (KeeperException.NodeExistsException e) {
			// node already there: overwrite its data only if it differs
			byte[] existing = zk.getData(path, null, null);
			if (!Arrays.equals(existing, data)) {
				// Version -1 overwrites whatever version is stored. The requested path is
				// returned, not a name the server might assign.
				zk.setData(path, data, -1);
			}
			return path;
		}
	}

	private static void ensureCreateParentPath(ZooKeeper zk, String path, List<ACL> acl) throws KeeperException, InterruptedException {
		if (zk.exists(path, false) == null) {
			try {
				// NodeExistsException covers another client creating the node between the exists
				// check and this create.
				zk.create(path, DLockUtil.empty_data, acl, CreateMode.PERSISTENT);
			} catch (KeeperException.NodeExistsException e) {
				DisCardUtil.discard();
			} catch (KeeperException.NoNodeException e) {
				// parent of this path is missing too: create it first, then retry
				ensureCreateParentPath(zk, path.substring(0, path.lastIndexOf('/')),acl);
				try {
					zk.create(path, DLockUtil.empty_data, acl, CreateMode.PERSISTENT);
				} catch (KeeperException.NodeExistsException e2) {
					DisCardUtil.discard();
				}
			}
		}
	}
	
	static class ZKAuth {
		private static final List<ACL> acl_admin = new ArrayList<>(1);
		static {
			try {
				Id adminId = new Id("digest", DigestAuthenticationProvider.generateDigest("admin:PASSWORD_PLACEHOLDER"));
				ACL admin = new ACL(ZooDefs.Perms.ALL, adminId);
				acl_admin.add(admin);
			} catch (Exception e) {
				throw DLockUtil.asRuntimeException(e);
			}

			ACL any_read = new ACL(ZooDefs.Perms.READ, ZooDefs.Ids.ANYONE_ID_UNSAFE);
			acl_admin.add(any_read);
		}

		public static List<ACL> any() {
			return ZooDefs.Ids.OPEN_ACL_UNSAFE;
		}

		public static List<ACL> admin() {
			return acl_admin;
		}
	}
}
