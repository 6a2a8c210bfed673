package kd.bos.db.sharding;

import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * Reads the stored sharding configs of the current tenant and account. The loader is the one
 * named default in META-INF/kd-extensions/kd.bos.db.sharding.ShardConfigLoader.
 */
public interface ShardConfigLoader {

    Set<ShardingConfig> loadAll();

    /**
     * The configs of one entity; empty when it has none (its main table's configs are then
     * removed).
     */
    Set<ShardingConfig> load(String entityName);

    String getEntityMainTable(String entityName);

    /**
     * Runs the work on a thread that may use the DB, as the given tenant and account.
     */
    void runWithDBAccessible(Runnable runnable, RequestContextInfo rc);
}
