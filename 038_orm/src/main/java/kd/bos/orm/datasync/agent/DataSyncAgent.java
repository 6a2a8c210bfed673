package kd.bos.orm.datasync.agent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.OperationType;

/**
 * Captures the ORM's writes for data sync: a write to a table of an entity with sync rules
 * (DataSyncConfigCache) becomes one message per destination ({"destination": rule,
 * "datasyncvalue": value, "operation", "route"}) handed to the consumers added (the sync queue).
 */
public class DataSyncAgent {

    private static final Log log = LogFactory.getLog(DataSyncAgent.class);
    private static final DataSyncAgent instance = new DataSyncAgent();

    private final List<Consumer<Map<String, Object>>> consumers = new CopyOnWriteArrayList<>();

    public static DataSyncAgent get() {
        return instance;
    }

    /**
     * The table belongs to an entity with sync rules.
     */
    public static boolean checkTable(String tableName) {
        DestinationTransRule[] rules = DataSyncConfigCache.get().getTransRuleByTableName(tableName);
        return rules != null && rules.length > 0;
    }

    /**
     * The entity's data is synced (working) to a full-text or Elasticsearch destination, so it can
     * be searched there.
     */
    public static boolean isQueryEnable(String entityNumber) {
        for (DestinationTransRule rule : DataSyncConfigCache.get().getWorkingDestinationType(entityNumber)) {
            if (rule.getType() == DestinationType.FULLTEXT || rule.getType() == DestinationType.ELASTICSEARCH) {
                return true;
            }
        }
        return false;
    }

    public void addConsumer(Consumer<Map<String, Object>> consumer) {
        consumers.add(consumer);
    }

    public void removeConsumer(Consumer<Map<String, Object>> consumer) {
        consumers.remove(consumer);
    }

    public void send(DBRoute dbRoute, OperationType operationType, Object value) {
        String tableName = ((DataSyncValue) value).getTableName();
        DestinationTransRule[] rules = DataSyncConfigCache.get().getTransRuleByTableName(tableName);
        if (rules == null) {
            return;
        }
        for (DestinationTransRule rule : rules) {
            Map<String, Object> message = new HashMap<>();
            message.put("destination", rule);
            message.put("datasyncvalue", value);
            message.put("operation", operationType);
            message.put("route", dbRoute.getRouteKey());
            for (Consumer<Map<String, Object>> c : consumers) {
                c.accept(message);
            }
        }
        log.debug("data sync captured {} on {} for {} destinations", operationType, tableName, rules.length);
    }
}
