/*
 * Finds the first full-text destination rule configured for an entity and returns a query object
 * for that rule's region, creating at most one per region and reusing it for later calls.
 */
package kd.bos.orm.datasync.query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.fulltext.FullTextQuery;
import kd.bos.fulltext.impl.FullTextQueryImpl;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

public class DtsQueryFactory {

    // 全文检索查询缓存
    private static Map<String, FullTextQuery> queryMaps = new ConcurrentHashMap<>();

    private static final String DESTINATION_DEFAULT_REGION = "quicksearch";


    public static FullTextQuery getFullTextQuery(String entityNumber) {

        DestinationTransRule[] destinationRule = DataSyncConfigCache.get().getWorkingDestinationType(entityNumber);

        if (destinationRule != null && destinationRule.length > 0) {
            for (DestinationTransRule rule : destinationRule) {
                if ((DestinationType.FULLTEXT == rule.getType())) {
                    String region = rule.getRegion();
                    // A null or empty region falls back to the default region.
                    if (region == null || region.length() == 0) {
                        region = DESTINATION_DEFAULT_REGION;
                    }

                    final String r = region;
                    // Entries are keyed by region rather than entity, so entities sharing a region
                    // share one query instance.
                    return queryMaps.computeIfAbsent(r, k -> new FullTextQueryImpl(r));

                }
            }
        }
        // Returns null when the entity has no rules or none of full-text type.
        return null;
    }


}
