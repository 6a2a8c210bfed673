/*
 * Entry point for archive setup, config loading and reload notification, backed by the single
 * DBArchiveManagerImpl instance.
 */
package kd.bos.db.archive;

public interface DBArchiveManager {
    static DBArchiveManager get() {
        return DBArchiveManagerImpl.INSTANCE;
    }

    void setup();
    int loadArchiveConfigs(boolean forceReload);
    void notifyReloadArchiveConfig(String entityName);
    ArchiveConfigProvider getArchiveConfigProvider();
}
