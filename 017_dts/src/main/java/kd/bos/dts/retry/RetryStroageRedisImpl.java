/*
 * Keeps one storage object per account and maps retry config ids to DestinationRuleConfig objects
 * built from the snapshot config items. getConfig fills its id map lazily and reloads every config
 * item when an id is missing.
 */
package kd.bos.dts.retry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;

public class RetryStroageRedisImpl implements RetryStroage {

	private static Map<String, RetryStroage> instances = new ConcurrentHashMap<String, RetryStroage>(2);
	private Map<String, SyncConfigInfo> configMap = new HashMap<String, SyncConfigInfo>(1);
	private Map<Long, DestinationRuleConfig> configIdMaps = new ConcurrentHashMap<Long, DestinationRuleConfig>(1);
	private String accountId;

	public RetryStroageRedisImpl(String accountId) {
		this.accountId = accountId;
	}

	public static RetryStroage getInstance() {
		String accountId = RequestContext.get().getAccountId();
		// The account comes from the current RequestContext, and computeIfAbsent creates the
		// object once per account id.
		return instances.computeIfAbsent(accountId, (v) -> new RetryStroageRedisImpl(v));

	}

	@Override
	public void store(DestinationTransRule destination, String entityNumber, List<Object> ids) {

	}

	/**
	 * Replaces configMap and rebuilds configIdMaps from scratch, keyed by each item's fid. Each
	 * rule is copied from the item's business type, mapping rule, region and destination type.
	 */
	private void initConfigMap() {
		configMap = DtsSnapConfigDao.instance.getConfigItems();
		configIdMaps.clear();
		this.configMap.forEach((k, v) -> {
			DestinationTransRule rule = new DestinationTransRule();
			rule.setBusinessType(v.getBusinessType());
			rule.setMappingrule(v.getMappingrule());
			rule.setRegion(v.getRegion());
			rule.setType(DestinationType.getType(v.getDestinationtype()));
			DestinationRuleConfig config = DestinationRuleConfig.get(v.getEntitynumber(), rule);
			configIdMaps.put(v.getFid(), config);
		});
	}

	@Override
	public List<Long> queryRetryList() {
		return new ArrayList<Long>(8);
	}

	@Override
	public List<Object> queryRetryIds(Long config) {

		return new ArrayList<Object>(8);
	}

	@Override
	public void removeItem(Long v) {

	}

	public String getAccountId() {
		return accountId;
	}

	@Override
	public DestinationRuleConfig getConfig(Long config) {
		// The check is repeated inside the lock, so threads that waited on the same missing id do
		// not reload again. An id that is still absent after the reload returns null.
		if (!configIdMaps.containsKey(config)) {
			synchronized (this) {
				if (!configIdMaps.containsKey(config)) {
					initConfigMap();
				}
			}
		}
		return configIdMaps.get(config);
	}

}
