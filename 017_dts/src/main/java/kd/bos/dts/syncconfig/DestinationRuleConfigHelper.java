/*
 * Finds the destination rule configuration for an entity, given a region and destination type and
 * optionally a mapping rule. It first searches the rules in the data-sync config cache, then falls
 * back to the local snapshot config from DtsSnapConfigDao, building a DestinationTransRule from
 * the first matching snapshot entry. Both overloads return the first match or null.
 */
package kd.bos.dts.syncconfig;

import java.util.Map;

import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

/**
 * 按区域和目标类型查找目标规则配置,先查下发配置,再查本地快照配置
 */
public class DestinationRuleConfigHelper {

    public static DestinationRuleConfig getDestinationConfig(String businessType, String region,
            String destinationType, String entityNumber) {
        // The cached rule is used as-is, so the businessType argument only affects the rule built
        // from the snapshot.
        DestinationTransRule[] rules = DataSyncConfigCache.get().getEntitySyncDestinationType(entityNumber);
        for (DestinationTransRule rule : rules) {
            if (rule.getRegion().equals(region) && rule.getType().getName().equals(destinationType)) {
                return DestinationRuleConfig.get(entityNumber, rule);
            }
        }
        // When several snapshot entries match, which one wins depends on the map's iteration
        // order.
        Map<String, SyncConfigInfo> map = DtsSnapConfigDao.instance.getConfigItem(entityNumber);
        for (Map.Entry<String, SyncConfigInfo> entry : map.entrySet()) {
            SyncConfigInfo sci = entry.getValue();
            if (sci.getRegion().equals(region) && sci.getDestinationtype().equals(destinationType)) {
                // The snapshot rule takes its region and type from the arguments, its business
                // type from the caller, and its mapping rule from the entry.
                DestinationTransRule rule = new DestinationTransRule();
                rule.setBusinessType(businessType);
                rule.setRegion(region);
                rule.setType(DestinationType.getType(destinationType));
                rule.setMappingrule(sci.getMappingrule());
                return DestinationRuleConfig.get(entityNumber, rule);
            }
        }
        // 没有找到配置时返回null
        return null;
    }

    /**
     * 同上,映射规则也参与匹配
     */
    public static DestinationRuleConfig getDestinationConfig(String businessType, String region, String mappingRule,
            String destinationType, String entityNumber) {
        DestinationTransRule[] rules = DataSyncConfigCache.get().getEntitySyncDestinationType(entityNumber);
        for (DestinationTransRule rule : rules) {
            if (rule.getRegion().equals(region) && rule.getType().getName().equals(destinationType)
                    && rule.getMappingrule().equals(mappingRule)) {
                return DestinationRuleConfig.get(entityNumber, rule);
            }
        }
        Map<String, SyncConfigInfo> map = DtsSnapConfigDao.instance.getConfigItem(entityNumber);
        for (Map.Entry<String, SyncConfigInfo> entry : map.entrySet()) {
            SyncConfigInfo sci = entry.getValue();
            // SyncConfigInfo stores a null or blank mapping rule as "", so passing "" here matches
            // snapshot entries that have no mapping rule.
            if (sci.getRegion().equals(region) && sci.getDestinationtype().equals(destinationType)
                    && sci.getMappingrule().equals(mappingRule)) {
                DestinationTransRule rule = new DestinationTransRule();
                rule.setBusinessType(businessType);
                rule.setRegion(region);
                rule.setType(DestinationType.getType(destinationType));
                rule.setMappingrule(sci.getMappingrule());
                return DestinationRuleConfig.get(entityNumber, rule);
            }
        }
        return null;
    }
}
