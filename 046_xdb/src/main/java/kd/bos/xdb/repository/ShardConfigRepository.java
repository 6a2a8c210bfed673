/*
 * Entry point for reading sharding config entities and changing their status or read/write mark.
 * get returns the single ShardConfigRepositoryImpl instance. ShardConfigLoaderImpl calls
 * loadConfigList and loadConfig.
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.repository.impl.ShardConfigRepositoryImpl;

/**
 * sharding config repository
 */
public interface ShardConfigRepository {


    static ShardConfigRepository get() {
        return ShardConfigRepositoryImpl.instance;
    }

    /**
     * 加载分片配置信息
     *
     * @return
     */
    List<ShardConfigEntity> loadConfigList();

    /**
     * 加载指定实体分片配置信息
     *
     * @return
     */
    ShardConfigEntity loadConfig(String entityNumber);

    /**
     * Takes the expected old status together with the new one.
     */
    int setConfigstatus(long configId, ShardConfigStatusEnum oldStatus, ShardConfigStatusEnum newStatus);

    int setConfigRWmark(long id, String rwvalue, ShardConfigStatusEnum oldStatus);
}
