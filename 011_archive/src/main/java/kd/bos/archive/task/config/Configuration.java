/*
 * Builds, once per archive task, the routes and the tree of table configs that later task steps
 * read. The private constructor, reached through init, loads or assembles a config entity
 * according to the task type. For archive or clean tasks it may also create a plugin from a class
 * name. It then derives the ArchiveConfig list, either as one plugin-supplied table or from the
 * config entity, and has the entity group, sort and index that list. Last, it sets the copy
 * direction: restore tasks read from the archive route and write to the business route, and all
 * other types do the reverse. maxModifytime is the only field with a setter.
 */
package kd.bos.archive.task.config;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigConditionTypeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.archive.framework.plugin.EntityArchivePlugin;
import kd.bos.archive.framework.plugin.TableArchivePlugin;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.MainArchiveConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * 归档配置对象.
 */
public class Configuration {

    /*归档任务实体*/
    private ArchiveTaskEntity taskEntity;

    /*归档任务对应的配置实体*/
    private ArchiveConfigEntity configEntity;

    /*业务库路由*/
    private DBRoute route;

    /*归档库路由*/
    private DBRoute archiveRoute;

    /*源数据库路由*/
    private DBRoute fromRoute;

    /*目标数据库路由*/
    private DBRoute toRoute;

    /*归档主表*/
    private String mainTable;

    /**
     * True only for an archive or clean task whose condition type is TABLEPLUGIN; then configs
     * holds a single entry and rootDT stays null.
     */
    private boolean isTablePlugin;

    /**
     * Set only for archive or clean tasks with a table or entity plugin condition, and null
     * otherwise.
     */
    private ArchivePlugin archivePlugin;

    /*实体编码*/
    private String entitynumber;

    /*所有归档配置项list*/
    private List<ArchiveConfig> configs;

    /*父子关系树*/
    private Multimap<ArchiveConfig, ArchiveConfig> multimap;

    /*自底向上排序的树*/
    private TreeSet<ArchiveConfig> sortKey;

    /*需要按key检索的map*/
    private Map<String, ArchiveConfig> reverseKeyMap;

    /**
     * Always the first element of configs; its table becomes mainTable, which the sharding check
     * reads.
     */
    private ArchiveConfig mainArchiveConfig;

    private IDataEntityType rootDT;

    /**
     * False only for UNARCHIVE tasks, matching the swapped fromRoute and toRoute.
     */
    private boolean isForward;

    /**
     * Computed once in the constructor from the sharding config of mainTable.
     */
    private boolean isXdb;

    /*最大修改时间*/
    private Date maxModifytime = null;

    /*分页临时数据清理的信号量*/
    private transient Semaphore splitTempCleanSemaphore = new Semaphore(1);

    /**
     * Each call loads from the repositories and builds a new instance; nothing is cached.
     */
    public static Configuration init(ArchiveTaskEntity taskEntity) {

        return new Configuration(taskEntity);
    }

    /**
     * Order matters: configEntity must exist before the plugin check and before configs are built,
     * configs before the grouping calls, and mainTable before isXdbEntity, which reads it.
     */
    private Configuration(ArchiveTaskEntity taskEntity) {
        this.taskEntity = taskEntity;

        this.entitynumber = taskEntity.getEntitynumber();

        /*取配置*/
        if (ArchiveTaskTypeEnum.UNARCHIVE == taskEntity.getTasktype()) {

            /*还原*/
            ArchiveEntityEntity entityEntity = ArchiveEntityRepository.get().loadArchiveEntity(taskEntity.getConfigid());

            // A restore builds a fresh entity from the archived-entity record, carrying only
            // suffix 0, the entity number and the archive route.
            configEntity = new ArchiveConfigEntity();
            configEntity.setSuffix(0);
            configEntity.setEntitynumber(entityEntity.getEntitynumber());
            configEntity.setArchiveRoute(entityEntity.getArchiveRoute());

        } else if (ArchiveTaskTypeEnum.DATASYNC == taskEntity.getTasktype()) {

            // Data sync takes only the archive route from the parent config named by configid; the
            // entity number comes from the task itself.
            ArchiveConfigEntity parentEntity = ArchiveConfigRepository.get().loadConfig(taskEntity.getConfigid());

            configEntity = new ArchiveConfigEntity();
            configEntity.setSuffix(0);
            configEntity.setEntitynumber(taskEntity.getEntitynumber());
            configEntity.setArchiveRoute(parentEntity.getArchiveRoute());

        } else if (ArchiveTaskTypeEnum.ARCHIVE == taskEntity.getTasktype()
            || ArchiveTaskTypeEnum.DATACLEAN == taskEntity.getTasktype()) {

            /*归档或清理*/
            configEntity = ArchiveConfigRepository.get().loadConfig(taskEntity.getConfigid());
            // The loaded config also gets suffix 0, the same as the two assembled entities above.
            configEntity.setSuffix(0);

            if (ArchiveConfigConditionTypeEnum.TABLEPLUGIN == configEntity.getConditionType()) {
                this.isTablePlugin = true;

                /*归档插件*/
                this.archivePlugin = cast2ArchivePlugin(configEntity.getArchivePlugin());
            } else if (ArchiveConfigConditionTypeEnum.ENTITYPLUGIN == configEntity.getConditionType()) {

                this.archivePlugin = cast2ArchivePlugin(configEntity.getArchivePlugin());

            }
        }
        if (isTablePlugin) {

            configs = new ArrayList<>(1);
            // If the plugin class implements EntityArchivePlugin rather than TableArchivePlugin,
            // this cast throws ClassCastException.
            String table = ((TableArchivePlugin) archivePlugin).getTableName();

            // For example, table T_A with logic suffix S gives the arguments "t_a", "T_A" and
            // "T_A" + S, with the plugin's primary-key field name as the last argument.
            ArchiveConfig rootConfig =
                ArchiveConfig.table(table.toLowerCase(), table, table + configEntity.getLogicSuffix(), null,
                    configEntity.getArchiveRoute(), 0, ((TableArchivePlugin) archivePlugin).getPKFieldName());

            ((MainArchiveConfig) rootConfig).setTablePluginConfig();
            // The cast just above assumes that ArchiveConfig.table returns a MainArchiveConfig.
            configs.add(rootConfig);

            this.rootDT = null;
            // In this mode the business route comes from the plugin, not from entity metadata.
            this.route = ((TableArchivePlugin) archivePlugin).fromDBRoute();

        } else {
            configs = configEntity.toArchiveConfigs();

            rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);

            // The business route is the route key in the entity metadata, which is loaded by
            // entitynumber.
            this.route = DBRoute.of(rootDT.getDBRouteKey());
        }

        this.archiveRoute = DBRoute.of(configEntity.getArchiveRoute());

        // The grouping, the bottom-up sort and the key index are each built by the config entity
        // from this same configs list.
        multimap = configEntity.getGroupConfigs(configs);

        sortKey = configEntity.getSortConfigKey(multimap);

        reverseKeyMap = configEntity.getReverseKeyConfigs(multimap);

        // An empty configs list would make this call throw IndexOutOfBoundsException.
        mainArchiveConfig = configs.get(0);
        mainTable = mainArchiveConfig.getTable();

        if (taskEntity.getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE) {
            this.fromRoute = this.archiveRoute;
            this.toRoute = this.route;
            this.isForward = false;
        } else {
            this.isForward = true;
            this.fromRoute = this.route;
            this.toRoute = this.archiveRoute;
        }

        this.isXdb = isXdbEntity();
    }

    /**
     * 通过主表的分片配置判断是否启用了分库分表
     */
    private boolean isXdbEntity() {

        // Returns true only if XDB is enabled globally and mainTable has a sharding config that is
        // enabled; a missing config gives false.
        if (DB.isXDBEnable()) {
            ShardingConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfig(mainTable);

            if (mainConfig != null && mainConfig.isEnabled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Instantiates the class by name through its no-arg constructor. Any failure, including the
     * ClassCastException raised here, is rethrown as a wrapped RuntimeException that names the
     * class. A class that implements ArchivePlugin but neither subtype gives null.
     */
    private ArchivePlugin cast2ArchivePlugin(String archivePluginStr) {

        try {
            Object instance = Class.forName(archivePluginStr).newInstance();

            if (!ArchivePlugin.class.isAssignableFrom(instance.getClass())) {
                throw new ClassCastException(instance.getClass().getSimpleName() + "didn't implement ArchivePlugin.");
            }

            if (EntityArchivePlugin.class.isAssignableFrom(instance.getClass())) {
                return (EntityArchivePlugin) instance;
            }

            if (TableArchivePlugin.class.isAssignableFrom(instance.getClass())) {
                return (TableArchivePlugin) instance;
            }
        } catch (Exception e) {
            throw ExceptionUtil.wrap(new RuntimeException("Class " + archivePluginStr + " cast to ArchivePlugin error."));
        }
        return null;
    }

    public ArchiveTaskEntity getTaskEntity() {
        return taskEntity;
    }

    public ArchiveConfigEntity getConfigEntity() {
        return configEntity;
    }

    public DBRoute getRoute() {
        return route;
    }

    public DBRoute getArchiveRoute() {
        return archiveRoute;
    }

    public DBRoute getFromRoute() {
        return fromRoute;
    }

    public DBRoute getToRoute() {
        return toRoute;
    }

    public String getMainTable() {
        return mainTable;
    }

    public boolean isTablePlugin() {
        return isTablePlugin;
    }

    public ArchivePlugin getArchivePlugin() {
        return archivePlugin;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public List<ArchiveConfig> getConfigs() {
        return configs;
    }

    public Multimap<ArchiveConfig, ArchiveConfig> getMultimap() {
        return multimap;
    }

    public TreeSet<ArchiveConfig> getSortKey() {
        return sortKey;
    }

    public Map<String, ArchiveConfig> getReverseKeyMap() {
        return reverseKeyMap;
    }

    public ArchiveConfig getMainArchiveConfig() {
        return mainArchiveConfig;
    }

    public IDataEntityType getRootDT() {
        return rootDT;
    }

    public boolean isForward() {
        return isForward;
    }

    public boolean isXdb() {
        return isXdb;
    }

    /**
     * Null until a caller sets it.
     */
    public void setMaxModifytime(Date maxModifytime) {
        this.maxModifytime = maxModifytime;
    }

    public Date getMaxModifytime() {
        return this.maxModifytime;
    }

    /**
     * Has one permit, so only one holder at a time can run the split temp-data cleanup it guards.
     */
    public Semaphore getSplitTempCleanSemaphore() {
        return splitTempCleanSemaphore;
    }
}
