/*
 * Implements ShardConfigLoader by reading sharding config entities through ShardConfigRepository
 * and turning them into ShardingConfig sets. Both loadAll and load go through toShardingConfig.
 * Besides building the set, it writes each entity's read/write mark to a distributed cache and
 * sets the read/write state of its tables on the current node. Both loads run inside a
 * ShardingManager context that closes when they return or fail; errors are logged and rethrown
 * through ExceptionUtil.wrap. runWithDBAccessible hands a task to a thread pool together with the
 * caller's request context.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.ShardConfigLoader;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.sharding.ShardingManagerThreadSkipLoadShardingConfigContext;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.util.StringUtils;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * sharding config loader
 */
public class ShardConfigLoaderImpl implements ShardConfigLoader {

    private static final Log log = LogFactory.getLog(ShardConfigLoaderImpl.class);
    /**
     * Distributed cache shared across instances. The keys written in toShardingConfig include the
     * instance id, so each instance keeps its own read/write mark per table.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    /**
     * 加载所有分片配置
     *
     * @return
     */
    @Override
    public Set<ShardingConfig> loadAll() {
        // The try-with-resources holds the context from
        // __setupShardingManagerThreadSkipLoadShardingConfigContext open only while the repository
        // is read and the configs are built.
        try (ShardingManagerThreadSkipLoadShardingConfigContext ignore = ShardingManager.get().__setupShardingManagerThreadSkipLoadShardingConfigContext()) {
            log.info("加载分片配置...");
            List<ShardConfigEntity> configEntityList = ShardConfigRepository.get().loadConfigList();
            Set<ShardingConfig> set = toShardingConfig(configEntityList);
            log.info("分片配置加载完毕: 实体数=" + configEntityList.size() + ", 涉及表=" + set.size());
            log.info("分片配置实体:" + configEntityList);
            return set;
        } catch (Exception e) {
            String msg = "Load all sharding config failed: " + e.getMessage();
            log.error(msg, e);

            // The cause is logged first and then rethrown through ExceptionUtil.wrap, so callers
            // get a failure rather than a partial or empty set.
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * 加载指定实体分片配置
     *
     * @param entityName 实体名称
     * @return
     */
    @Override
    public Set<ShardingConfig> load(String entityName) {
        try (ShardingManagerThreadSkipLoadShardingConfigContext ignore = ShardingManager.get().__setupShardingManagerThreadSkipLoadShardingConfigContext()) {
            log.info("加载分片配置" + entityName + "...");
            ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entityName);
            List<ShardConfigEntity> configEntityList = new ArrayList<>();
            // When no config is stored, the entity from mockShardConfigEntity still passes through
            // toShardingConfig for its cache and table read/write effects. The configs it builds
            // are dropped and an empty set is returned.
            if (null == configEntity) {
                // 如果不存在分片配置信息，则返回空
                ShardConfigEntity mockShardConfig = ShardConfigEntity.mockShardConfigEntity(entityName);
                configEntityList.add(mockShardConfig);

                toShardingConfig(configEntityList);

                return new HashSet<>();
            } else {
                configEntityList.add(configEntity);
                // 更改所有分片 rw 集群
                return toShardingConfig(configEntityList);
            }
        } catch (Exception e) {
            String msg = "Load " + entityName + " sharding config failed: " + e.getMessage();
            log.error(msg, e);

            throw ExceptionUtil.wrap(e);
        }
    }

    private Set<ShardingConfig> toShardingConfig(List<ShardConfigEntity> configEntityList) {

        Set<ShardingConfig> set = new HashSet<>();
        for (ShardConfigEntity config : configEntityList) {
            // An entity without a strategy or sharding fields produces no configs and leaves the
            // cache and table state unchanged.
            if (StringUtils.isEmpty(config.getStrategy())
                    || StringUtils.isEmpty(config.getShardingfields())) {
                continue;
            }
            List<ShardingConfig> list = config.toShardingConfigs();
            if (list != null) {
                // 更新 rw集群缓存key
                set.addAll(list);
                // Tables are readable and writable at this node only in the settled states. While
                // the status is ENABLING or DISANLING, rw is false: status "1" leads to
                // setTableRWAtCurrentNode(false, false, table) for every table in the list.
                boolean rw = config.getConfigstatus() == ShardConfigStatusEnum.ENABLE ||
                        config.getConfigstatus() == ShardConfigStatusEnum.DISABLE;
                DBShardingRuntime dbRuntime = DBShardingRuntime.get();
                // The key joins the tenant account key, xdb_table_rw, the instance id and the
                // lowercased first table with '#', for example acct#xdb_table_rw#inst1#t_order for
                // table T_ORDER.
                String cacheKey = new StringBuilder().append(dbRuntime.getTentantAccountKey()).append("#").
                        append("xdb_table_rw").append("#").
                        append(Instance.getInstanceId()).append("#").
                        append(list.get(0).getTable().toLowerCase()).toString();
                // A blank rwmark is cached as "1", and entries live two days (172800 seconds). The
                // log line below prints the raw rwmark, so it may show null or blank while the
                // cache holds "1".
                cache.put(cacheKey, StringUtils.isBlank(config.getRwmark()) ? "1" : config.getRwmark(), (int) TimeUnit.DAYS.toSeconds(2));
                log.info("toShardingConfig,cacheKey: " + cacheKey + ", cacheValue: " + config.getRwmark());
                for (ShardingConfig sc : list) {
                    dbRuntime.setTableRWAtCurrentNode(rw, rw, sc.getTable());
                }
            }
        }

        log.info("分片配置加载完毕: 实体数=" + configEntityList.size() + ", 涉及表=" + set.size());
        log.info("分片配置实体:" + configEntityList);

        return set;
    }


    /**
     * 获取实体主表
     *
     * @param entityName 实体名称
     * @return
     */
    @Override
    public String getEntityMainTable(String entityName) {
        // The alias of the entity's ORM data type serves as its main table name.
        return ORM.create().getDataEntityType(entityName).getAlias();
    }

    /**
     * sharding config loader with db access
     *
     * @param runnable
     */

    @Override
    public void runWithDBAccessible(Runnable runnable, RequestContextInfo requestContextInfo) {
        // The request context is installed on this thread only while the task is wrapped and
        // submitted. The task is given the captured RequestContext, plus an OperationContext with
        // app id xdb, through RequestContextRunnable.
        try (AutoCloseable ignore = requestContextInfo.setupThreadRequestContext()) {
            RequestContext requestContext = RequestContextInfo.getRequestContext();

            OperationContext operationContext = new OperationContext();
            operationContext.setAppId("xdb");

            Runnable wrapRunnable = ThreadLifeCycleManager.wrapRunnable(new RequestContextRunnable(runnable, requestContext, operationContext));
            // Hands the wrapped task to ThreadPools.executeOnce. Exceptions from setting up the
            // context or from submitting are wrapped by ExceptionUtil.
            ThreadPools.executeOnce("runWithDBAccessible", wrapRunnable);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

}
