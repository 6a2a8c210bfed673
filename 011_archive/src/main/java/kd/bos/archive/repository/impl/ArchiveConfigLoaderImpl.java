/*
 * Reads archive configuration rows through ArchiveConfigRepository and turns them into a set of
 * ArchiveConfig values, either for every entity or for a single entity number. Both loads pass the
 * rows to toArchiveConfig, which merges each row's toArchiveConfigs output into one HashSet, so
 * configs that compare equal are kept once. The class also resolves an entity's main table alias
 * through ORM. It also hands a Runnable to a thread pool, carrying the given request context and
 * an operation context whose app id is "archive".
 */
package kd.bos.archive.repository.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.ArchiveConfigLoader;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.xdb.exception.ExceptionUtil;

public class ArchiveConfigLoaderImpl implements ArchiveConfigLoader {

    private static final Log log = LogFactory.getLog(ArchiveConfigLoaderImpl.class);

    @Override
    public Set<ArchiveConfig> loadAll() {
        log.info("加载归档配置...");
        // A null condition adds no filter, so every config row joined to its plan is loaded.
        List<ArchiveConfigEntity> configEntityList = ArchiveConfigRepository.get().loadConfigList(null);
        Set<ArchiveConfig> set = toArchiveConfig(configEntityList);
        // The set size counts distinct ArchiveConfig values, so it can differ from the number of
        // entities; toArchiveConfig logs the same figures as well.
        log.info("归档配置加载完毕: 实体数="+configEntityList.size()+", 涉及表="+set.size());
        log.info("归档配置实体:"+configEntityList);
        return set;
    }

    @Override
    public Set<ArchiveConfig> load(String entityName) {
        log.info("加载归档配置"+entityName+"...");
        // 单引号转义，防止拼接条件被注入
        String escapedName = String.valueOf(entityName).replace("'", "''");
        List<ArchiveConfigEntity> configEntityList =  ArchiveConfigRepository.get().loadConfigList("c.fentitynumber='"+escapedName+"'");
        return toArchiveConfig(configEntityList);
    }

    private Set<ArchiveConfig> toArchiveConfig(List<ArchiveConfigEntity> configEntityList){
        Set<ArchiveConfig> set = new HashSet<>();
        for (ArchiveConfigEntity config: configEntityList){
            List<ArchiveConfig> list = config.toArchiveConfigs();
            // An entity whose toArchiveConfigs returns null adds nothing, and equal configs from
            // different entities collapse in the set.
            if(list!=null) set.addAll(list);
        }
        log.info("归档配置加载完毕: 实体数="+configEntityList.size()+", 涉及表="+set.size());
        log.info("归档配置实体:"+configEntityList);
        return set;
    }

    public String getEntityMainTable(String entityName){
        return ORM.create().getDataEntityType(entityName).getAlias();
    }

    public void runWithDBAccessible(Runnable runnable, RequestContextInfo requestContextInfo) {
        // The thread request context is closed when this block exits, once executeOnce returns;
        // the RequestContext read inside it is handed to RequestContextRunnable so the pooled task
        // carries it.
        try (AutoCloseable ac = requestContextInfo.setupThreadRequestContext()) {
            RequestContext rc = RequestContextInfo.getRequestContext();
            OperationContext oc = new OperationContext();
            oc.setAppId("archive");
            runnable = ThreadLifeCycleManager.wrapRunnable(new RequestContextRunnable(runnable, rc, oc));
            ThreadPools.executeOnce("runWithDBAccessible", runnable);
        } catch (Exception e) {
            // Any failure, including one from closing the context, is rethrown through
            // ExceptionUtil.wrap.
            throw ExceptionUtil.wrap(e);
        }
    }



}
