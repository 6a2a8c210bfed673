package kd.bos.db.sharding;

/**
 * Connects XDB's sharding to the platform (its setup on the DB, transactions, locks and ids) and
 * loads the sharding configs of the current tenant and account.
 */
public interface ShardingManager {

    static ShardingManager get() {
        return ShardingManagerImpl.INSTANCE;
    }

    void setupXDB(int queryFetchSize);

    /**
     * Loads the configs unless loaded (or forced); the number loaded, -1 when nothing was loaded.
     */
    int loadShardingConfigs(boolean forceReload);

    void notifyReloadShardingConfig(String entityName);

    /**
     * Limits reading and writing of a table on every node; the mark that was sent.
     */
    String notifyLimitTableRW(String tableName, boolean rw);

    void notifyLimitTaskPaused(boolean paused, String tableName);

    ShardingManagerThreadSkipLoadShardingConfigContext __setupShardingManagerThreadSkipLoadShardingConfigContext();
}
