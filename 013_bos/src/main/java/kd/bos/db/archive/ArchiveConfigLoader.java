/*
 * Source of archive configs, loaded in full or per entity. It also looks up an entity's main table
 * by archive key and runs work with database access under a given request context.
 */
package kd.bos.db.archive;

import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.config.ArchiveConfig;

public interface ArchiveConfigLoader {
    Set<ArchiveConfig> loadAll();

    /**
     * 加载给定实体的归档配置
     * @param entityName 实体名
     * @return 归档配置，为空时该实体主表的配置会被移除
     */
    Set<ArchiveConfig> load(String entityName);

    String getEntityMainTable(String archiveKey);

    void runWithDBAccessible(Runnable runnable, RequestContextInfo rc);
}
