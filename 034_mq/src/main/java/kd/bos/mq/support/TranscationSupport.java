/*
 * Records MQ transaction state: ids of sent transactions (xid) and of consumed messages (cid) in
 * database tables per route, plus retry counts and rollback markers in a distributed cache. A
 * single instance is shared through a lazy holder. Every table access first calls initIfNeed,
 * which creates the table of the given DAO in a separate transaction when it is missing. It then
 * remembers, per account, route and DAO class, that the check was done.
 */
package kd.bos.mq.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.dtx.XidInfo;
import kd.bos.dtx.dao.DTXDao;
import kd.bos.dtx.dao.SyncDTXDao;
import kd.bos.dtx.dao.SyncRetryDTXDao;
import kd.bos.dtx.model.RetryInfo;

public class TranscationSupport {

	private DTXDao<XidInfo> dao;

	private DTXDao<RetryInfo> consumedDao;

	private static final String OPE_CODE = "MQ";

	private DistributeSessionlessCache cache;

	/**
	 * E.g. account "a1", route "r" and SyncDTXDao give key "a1r" plus the DAO's full class name.
	 */
	private Map<String, Boolean> initedRouteMap = new ConcurrentHashMap<>(8); // accountId + route key + dao class

	// rollback marker key prefix
	private static final String PREKEY = "rollback_mq_xid_";
	
	// retry count key prefix
	private static final String MQPREKEY = "mq_tx_id";

	/**
	 * The holder class is initialized on the first instance() call, and JVM class initialization
	 * makes that creation thread-safe.
	 */
	private static class TranscationSupportHolder {
		private static TranscationSupport support = new TranscationSupport();
	}

	public static TranscationSupport instance() {
		return TranscationSupportHolder.support;
	}

	private TranscationSupport() {
		consumedDao = new SyncRetryDTXDao();
		dao = new SyncDTXDao();
		cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mqRetryCount");
	}

	private void initIfNeed(String routeKey, DTXDao<?> dao) {

		String mapKey = RequestContext.getOrCreate().getAccountId() + routeKey + dao.getClass().getName();

		// Keys already marked skip both the lock and the table check.
		if (initedRouteMap.containsKey(mapKey)) {
			return;
		}

		synchronized (this.initedRouteMap) {
			// 检测是否存在表
			boolean existTable = DB.exitsTable(DBRoute.of(routeKey), dao.getTableName());

			if (!existTable) {

				// 开启全新的事务
				try {
					// beginNew creates the table outside the caller's transaction; TX.end runs in
					// finally even if creation fails.
					TX.beginNew();
					// 不存在则创建
					dao.createTable(routeKey);
				} finally {
					TX.end();
				}

			}

			// 标记已经初始化
			this.initedRouteMap.put(mapKey, true);
		}
	}

	public void insert(String routeKey, String xid) {
		initIfNeed(routeKey, dao);
		dao.insert(new XidInfo(xid, OPE_CODE), routeKey);
	}

	public boolean existXid(String routeKey, String xid) {
		initIfNeed(routeKey, dao);
		return dao.get(xid, routeKey) != null;
	}

	/**
	 * 删除XID信息
	 * 
	 * @param xid
	 */
	public void deleteXid(String routeKey, String xid) {
		initIfNeed(routeKey, dao);
		dao.delete(xid, routeKey);
	}

	/**
	 * 尝试次数加一并返回
	 * 
	 * @param xid
	 * @return
	 */
	public int tryTimes(String xid) {
		// Increments the counter "mq_tx_id"+xid and returns the new value; the timeout is 36000,
		// ten hours in the same unit xidRollBack uses for seven days.
		return (int) cache.inc(MQPREKEY+xid, 10 * 3600);
	}

	/**
	 * 删除尝试次数
	 * 
	 * @param xid
	 */
	public void delTryTimes(String xid) {
		cache.remove(MQPREKEY+xid);
	}

	/**
	 * 是否存在消费的id
	 * 
	 * @param consumeRouteKey 库名
	 * @param cid             消费消息ID，一般是xid+consumeid
	 * @return
	 */
	public boolean existConsumedId(String consumeRouteKey, String cid) {
		initIfNeed(consumeRouteKey, consumedDao);
		return consumedDao.get(cid, consumeRouteKey) != null;
	}

	/**
	 * 插入已消费的id
	 * 
	 * @param consumeRouteKey 库名
	 * @param cid             消费消息ID，一般是xid+consumeid
	 */
	public void insertConsumed(String consumeRouteKey, String cid) {
		initIfNeed(consumeRouteKey, consumedDao);
		// The cid is passed as both arguments of RetryInfo.
		RetryInfo ri = new RetryInfo(cid, cid);
		ri.setOpCode(OPE_CODE);
		consumedDao.insert(ri, consumeRouteKey);
	}

	public void xidRollBack(String xid) {
		cache.put(PREKEY + xid, xid, 3600 * 24 * 7); // 保留7天
	}

	public boolean isRollBack(String xid) {
		// A rollback is known only while its cache entry lives; after it expires this returns
		// false.
		return cache.contains(PREKEY + xid);
	}
}
