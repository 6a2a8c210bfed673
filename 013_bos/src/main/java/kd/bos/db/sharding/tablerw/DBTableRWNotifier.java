/*
 * Spreads a table read/write limit to all nodes through a watched configuration key, then checks
 * through the distributed cache which nodes have applied it. doFireLimitTableRW builds the value
 * from the table names and read/write flags and hands it to fireLimit along with the lock path and
 * the watcher key. On each node, registTableRWListener decodes the value, passes it to the
 * listener and then writes the raw value to the cache under a tenant, account, instance and table
 * key. confirmNotifierTableRW reads those entries back for the nodes returned by getAllNodes and
 * compares them with the expected value.
 */
package kd.bos.db.sharding.tablerw;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;

public class DBTableRWNotifier extends ZKWatchValueNotifier {

	private static final String XDB_SHARDING_TABLE_RW_WATCHER = "xdb.sharding.table.rw.watcher";
	private static final String FIRE_TABLE_RW_LOCK_KEY = "/xdbsharding/fire_table_rw";

	public static final String TABLE_RW_LOCK_CACHE_KEY = "xdb_table_rw";
	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

	public static void registTableRWListener(DBTableRWListener l) {
		ConfigurationUtil.observeChange(XDB_SHARDING_TABLE_RW_WATCHER, (k,v)->{
			try {
				DBTableRWInfo info = DBTableRWListener.fromKey((String) v);
				
				l.onReceiveChangeTableRW(info);
				
				// The key follows the layout that confirmNotify reads, with this instance's id as
				// the node part.
				String cKey = info.getTenantId() + "#" + info.getAccountId() + "#" + TABLE_RW_LOCK_CACHE_KEY + "#" + Instance.getInstanceId()+ "#" + info.getTableName();
				// The value is stored only after the listener returns without throwing, so a node
				// whose listener fails never counts as confirmed.
				cache.put(cKey, (String) v, 2 , TimeUnit.DAYS);
			} catch(Throwable e) {
				throw ExceptionUtil.wrap(e);
			}
		});
	}

	public static ZKWatichConfirmNotifier confirmNotifierTableRW(String tableName, String value) {
		Set<String> allNodes = getAllNodes();

		// Dev mode skips the cache check and reports every node as confirmed.
		if (XDBConfig.get().isDevMode()) {
			return new ZKWatichConfirmNotifier(true, allNodes, new HashSet<>());
		}

		return confirmNotify(tableName, value, allNodes);

	}

	public static String doFireLimitTableRW(String tableNames, boolean r, boolean w) {
		String value = DBTableRWListener.currentKey(tableNames, r, w);
		log.info("doFireLimitTableRW " + tableNames + " " + value);
		fireLimit(FIRE_TABLE_RW_LOCK_KEY, XDB_SHARDING_TABLE_RW_WATCHER, value);
		
		return value;
	}

	private static ZKWatichConfirmNotifier confirmNotify(String tableName, String value, Set<String> otherNodes) {
		Set<String> confirmedNodes = new HashSet<>();
		Set<String> unconfirmedNodes = new HashSet<>();
		boolean allConfirmed = true;
		RequestContextInfo rc = RequestContextInfo.get();
		// Up to three passes, each rechecking only the nodes still unconfirmed. For example, with
		// nodes A, B and C where only A matches at first, the second pass reads B and C only. A
		// one-second sleep follows every pass that is not fully confirmed, including the third.
		for (int i = 0; i < 3; i++) {
			allConfirmed = true;
			unconfirmedNodes = new HashSet<>();

			for (String n : otherNodes) {
				String cacheKey = rc.getTenantId() + "#" + rc.getAccountId() + "#" + TABLE_RW_LOCK_CACHE_KEY + "#" + n
						+ "#" + tableName.toLowerCase();
				String v = cache.get(cacheKey);
				
				log.info("confirmNotify,cacheKey: " + cacheKey + ", cacheValue: " + v);
				if (value.equals(v)) {
					confirmedNodes.add(n);
				} else {
					unconfirmedNodes.add(n);
					allConfirmed = false;
				}
			}

			if (allConfirmed) {
				break;
			}
			// Nodes that confirmed in this pass are not read again in later passes.
			otherNodes = unconfirmedNodes;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
		// confirmedNodes gathers confirmations from all passes; unconfirmedNodes holds only the nodes
		// still unconfirmed after the last pass.
		return new ZKWatichConfirmNotifier(allConfirmed, confirmedNodes, unconfirmedNodes);

	}
	
}
