/*
 * Turns lock keys into store keys and sends every lock operation to one of two lock managers, a
 * ZooKeeper-backed CuratorLockManager or a RedisLockManager, chosen by the DLock.type setting.
 * Each entry point masks the caller's key with DLockKeys before handing it on, and the info
 * lookups unmask store keys again so callers see their own keys. Each manager is built on first
 * use from system properties and then cached for the life of the class; changing DLock.type later
 * only switches which cached manager is used.
 */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dlock.config.BalanceConfig;
import kd.bos.dlock.curator.CuratorLockManager;
import kd.bos.dlock.redis.RedisLockManager;
import kd.bos.exception.KDExceptionKit;
import kd.bos.util.ConfigurationUtil;
import kd.bos.zk.ZKFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DLockFactory {

	private static final Logger log = LoggerFactory.getLogger(DLockFactory.class);

	private static final String DLOCK_PREFIX = "/__dlock__";
	
//***** Zookeeper : zookeeper *****//
	private static final String DLOCK_STORE_ZOOKEEPER = "DLock.zookeeper";
	private static final String DLOCK_STORE_ZOOKEEPERS = "DLock.zookeepers";	
	private static final String DLOCK_PERFORMANCE = "DLock.performance";
	
// ***** DLock Type ***** //
	private static final String DLOCK_TYPE = "DLock.type";
	
	/**
	 * The lock type: Default is zookeeper lock.
	 * 
	 * set 'DLock.type=redis' for using redis lock.
	 * 
	 */
	private static DLockType dlockType = DLockType.zookeeper;
	static {
		// The observer resets the type on each config change; a name that is not a DLockType
		// constant makes valueOf throw, and the type falls back to zookeeper.
		ConfigurationUtil.observeString(DLOCK_TYPE, dlockType.name(), 
				(value) -> {
					try {
						dlockType = DLockType.valueOf(value);
					} catch (Exception e) {
						dlockType = DLockType.zookeeper;
					}
				}
		);
	}
//***** Redis : redis *****//
	private static final String REDIS_CACHE_URL_KEY = "redis.serversForCache";
	private static final String REDIS_DLOCK_URL_KEY = "DLock.redis";
	private static final String REDIS_DLOCK_URLS_KEY = "DLock.redises";
	
	/**
	 * Both managers use double-checked locking: volatile lets the unlocked null check in the lazy
	 * initializers see a fully built manager published by another thread.
	 */
	private static volatile CuratorLockManager clocker;
	private static volatile RedisLockManager rlocker;

	/**
	 * Zookeeper: <zk root><cluster>/runtime/__dlock__, otherwise: /<cluster>/__dlock__
	 */
	private static String getRootPath(boolean zk) {
		// Example with a cluster name c1: the ZooKeeper branch gives <zk
		// root>c1/runtime/__dlock__, the other branch gives /c1/__dlock__.
		if (zk) {
			return new StringBuilder()
					.append(ZKFactory.getZkRootPath(getZookeeperUrl()))
					.append(CrossCluster.getClusterNameForPath())
					.append("/runtime")
					.append(DLOCK_PREFIX)
					.toString();
		}
		return "/" + CrossCluster.getClusterNameForPath() + DLOCK_PREFIX;
	}
	
	/**
	 * Get DLockerManager.
	 * 
	 */
	private static DLockManager getDLockerManager() {
		return getDLockerManager(dlockType);
	}

	/**
	 * Get DLockerManager.
	 * 
	 */
	public static DLockManager getDLockerManager(DLockType dlockType) {
		// Any type other than redis, including the zookeeper default, goes to the Curator manager.
		if (dlockType == DLockType.redis) {
			lazyInitRLocker();
			return rlocker;
		}
		lazyInitCLocker();
		return clocker;
	}
	
	private static void lazyInitRLocker() {
		if (rlocker != null) {
			return;
		}

		synchronized (DLockFactory.class) {
			// Checked again under the class lock so that concurrent first callers build only one
			// manager.
			if (rlocker == null) {	
				String rootPath;
				// Without a cluster name the redis root is just /__dlock__, with no cluster
				// segment.
				if (CrossCluster.getClusterNameForPath() != null) {
					rootPath = getRootPath(false);
				} else {
					rootPath = DLOCK_PREFIX;
				}
				String url = getRedisUrl();
				rlocker = new RedisLockManager(url.trim(), rootPath);
			}
		}
	}
	
	private static void lazyInitCLocker() {
		if (clocker != null) {
			return;
		}
		synchronized (DLockFactory.class) {
			if (clocker == null) {
				String zookeeper = getZookeeperUrl();
				String rootPath = getRootPath(true);
				try {
                    // Boolean.getBoolean reads the system property DLock.performance and is true
                    // only when it equals "true", ignoring case; anything else, or no property,
                    // gives stability mode.
                    DLockMode mode = Boolean.getBoolean(DLOCK_PERFORMANCE) 
                            ? DLockMode.performance : DLockMode.stability;
                    clocker = new CuratorLockManager(zookeeper, rootPath, mode);
				} catch (Exception e) {
					// Construction failures surface as runtime exceptions so the lazy getter needs
					// no checked throws; clocker stays null, so the next call tries to build it
					// again.
					throw KDExceptionKit.wrapRuntimeException(e);
				}
			}
		}
	}
	
	/**
	 * Get redis url: DLock.redis/DLock.redises, if empty using 'redis.serversForCache' instead.
	 */
	private static String getRedisUrl() {
		String url;
		// The split flag picks the plural key DLock.redises, otherwise DLock.redis; a blank value
		// falls back to redis.serversForCache, and the local default with a warning applies only
		// when that property is missing too.
		if (BalanceConfig.get().isRedisSplit()) {
			url = System.getProperty(REDIS_DLOCK_URLS_KEY);
		} else {
			url = System.getProperty(REDIS_DLOCK_URL_KEY);
		}
		if (url == null || url.trim().length() == 0) {
			url = System.getProperty(REDIS_CACHE_URL_KEY);
			if (url == null) {
				url = "localhost:6379";
				String msg = "Unconfigured key: " 
						+ REDIS_CACHE_URL_KEY + "use default： "
						+ url;
				log.warn(msg);
			}
		}
		return url;
	}
	
	/**
	 * Get zookeeper url: DLock.zookeeper/DLock.zookeepers, if empty using 'configUrl' instead.
	 */
	private static String getZookeeperUrl() {
		String zookeeper;
		// Same fallback chain as the redis URL: DLock.zookeepers or DLock.zookeeper by the split
		// flag, then configUrl, then localhost:2181 with a warning.
		if (BalanceConfig.get().isZkSplit()) {
			zookeeper = System.getProperty(DLOCK_STORE_ZOOKEEPERS);
		} else {
			zookeeper = System.getProperty(DLOCK_STORE_ZOOKEEPER);
		}
		if (zookeeper == null || zookeeper.trim().length() == 0) {
			zookeeper = System.getProperty("configUrl");
			if (zookeeper == null) {
				zookeeper = "localhost:2181";
				String msg = "Unconfigured key: " 
						+ DLOCK_STORE_ZOOKEEPER + "use default： "
						+ zookeeper;
				log.warn(msg);
			}
		}
		return zookeeper;
	}
	
	/**
	 * Create DLock.
	 * 
	 */
	static DLock createDLock(String lockPath, String lockDesc, boolean reentrant) {
		// The key is checked in its raw form, before masking turns it into the store key that the
		// managers see.
		DLockKeys.checkAvailable(lockPath);
		lockPath = DLockKeys.maskStoreKey(lockPath);
		return getDLockerManager().createLock(lockPath, lockDesc, reentrant);
	}
	
	/**
	 * Get all locks info.
	 * 
	 */
	static Map<String, DLockInfo> getAllLockInfo() {
		Map<String, DLockInfo> map = getDLockerManager().getAllLockInfo();
		// An empty result is returned as it is; otherwise each entry is rekeyed by its unmasked
		// key, and the DLockInfo itself is updated to carry that key.
		if (!map.isEmpty()) {
			Map<String, DLockInfo> ret = new HashMap<>(map.size());
			for (Map.Entry<String, DLockInfo> entry : map.entrySet()) {
				DLockInfo lock = entry.getValue();
				String key = DLockKeys.unmaskStoreKey(entry.getKey());
				lock.setKey(key);
				ret.put(key, lock);
			}
			map = ret;
		}
		return map;
	}
	
	/**
	 * Get a lock info.
	 * 
	 */
	static DLockInfo getLockInfo(String key) {
		String storeKey = DLockKeys.maskStoreKey(key);
		DLockInfo ret = getDLockerManager().getLockInfo(storeKey);
		// A null result for a key the manager does not hold is passed straight through.
		if (ret != null) {
			ret.setKey(key);
		}
		return ret;
	}
	
	/**
	 * Force unlock for a special key.
	 * 
	 */
	static void forceUnlock(String... keys) {
		// Masks the keys in the caller's own array, so after the call that array holds store keys
		// rather than the keys passed in.
		for (int i = 0; i < keys.length; i++) {
			keys[i] = DLockKeys.maskStoreKey(keys[i]);
		}
		getDLockerManager().forceUnlock(keys);
	}
	
	/**
	 * Clear a special key.
	 * 
	 */
	static void forceClear(String... keys) {
		for (int i = 0; i < keys.length; i++) {
			keys[i] = DLockKeys.maskStoreKey(keys[i]);
		}
		getDLockerManager().forceClear(keys);
	}
}
