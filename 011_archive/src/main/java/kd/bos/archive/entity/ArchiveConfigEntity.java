/*
 * Describes one archive job for an entity and turns it into the list of table configs the archive
 * engine moves. The list covers the main table, tracker and snapshot tables when the entity has a
 * link set, language and table-group extension tables, and entry tables down the entity tree.
 * Link-set types are resolved by reflection when the class loads. toArchiveConfigs builds the list
 * once under double-checked locking. The static helpers classify configs, and the grouping methods
 * put extension and link tables under their parent, map tables to group keys, and order keys by
 * depth.
 */
package kd.bos.archive.entity;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.archive.enums.ArchiveConfigConditionTypeEnum;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;

/**
 * 归档作业配置
 */
public class ArchiveConfigEntity {

    /**
     * Reflected link-set handles, set once in the static block and used by toArchiveConfigs and
     * the property walk.
     */
    private static Class<?> linkEntryType;
    private static Method getLinkSet;
    private static Method getTrackerTable;
    private static Method getWbSnapTable;

    static {
        // A missing class or method is rethrown wrapped, so class initialization fails instead of
        // leaving the handles null.
        try {
            linkEntryType = Class.forName("kd.bos.entity.LinkEntryType");
            getLinkSet = Class.forName("kd.bos.entity.EntityMetadataCache").getMethod("getLinkSet", String.class);
            Class<?> ecls = Class.forName("kd.bos.entity.LinkSetElement");
            getTrackerTable = ecls.getMethod("getTrackerTable");
            getWbSnapTable = ecls.getMethod("getWbSnapTable");
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * 主键
     */
    private long id;
    /**
     * 作业配置实体编码，就是实体配置里的number
     */
    private String entitynumber;

    /**
     * 归档筛选条件，就是每次归档作业启动前使用该条件去筛选对应的实体数据
     */
    private String condition;

    /**
     * 作业运行时指定的物理归档库标识，作业运行过程中使用这个标识去找对应的库(运行过程中使用)
     */
    private String archiveRoute;


    /**
     * 作业运行时使用的逻辑后缀
     */
    private String logicSuffix = "";

    /**
     * 后缀
     */
    private int suffix;

    /**
     * 作业条件类型
     */
    private ArchiveConfigConditionTypeEnum conditionType;

    /**
     * 作业类型
     */
    private ArchiveConfigMovingTypeEnum movingType;

    /**
     * 作业执行插件
     */
    private String archivePlugin;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getArchiveRoute() {
        return archiveRoute;
    }

    /**
     * Splits the route into the real archive key and a logic suffix that is appended to every
     * table built later. Setting it after the list is cached does not change that list.
     */
    public void setArchiveRoute(String archiveRoute) {
        LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveRoute);
        this.archiveRoute = logicArchiveRoute.getRealArchiveKey();
        this.logicSuffix = logicArchiveRoute.getLogicSuffix();
    }

    public String getLogicSuffix() {
        return logicSuffix;
    }

    public int getSuffix() {
        return suffix;
    }

    public void setSuffix(int suffix) {
        this.suffix = suffix;
    }

    public ArchiveConfigConditionTypeEnum getConditionType() {
        return conditionType;
    }

    public void setConditionType(ArchiveConfigConditionTypeEnum conditionType) {
        this.conditionType = conditionType;
    }

    public ArchiveConfigMovingTypeEnum getMovingType() {
        return movingType;
    }

    public void setMovingType(ArchiveConfigMovingTypeEnum movingType) {
        this.movingType = movingType;
    }

    public String getArchivePlugin() {
        return archivePlugin;
    }

    public void setArchivePlugin(String archivePlugin) {
        this.archivePlugin = archivePlugin;
    }

    /**
     * Table-config list built lazily; it stays null until the first toArchiveConfigs call
     * finishes.
     */
    private volatile List<ArchiveConfig> archiveConfigs = null;

    /**
     * 返回归档引擎使用的表配置列表（首次调用时构建并缓存）：
     * 主表、跟踪表及快照表、分组表和多语言表、分录表
     */
    public List<ArchiveConfig> toArchiveConfigs() {
        if (archiveConfigs == null) {
            synchronized (this) {
                if (archiveConfigs == null) {
                    List<ArchiveConfig> ret = new ArrayList<>(10);
                    IDataEntityType dt = ORM.create().getDataEntityType(entitynumber);
                    // The root config uses the lowercased entity name, the job condition and
                    // route, and a table name of alias plus logic suffix, e.g. alias "t_bill" and
                    // suffix "_a" give "t_bill_a".
                    ArchiveConfig rootConfig = ArchiveConfig.table(dt.getName().toLowerCase(), dt.getAlias(),
                            dt.getAlias() + logicSuffix, condition, archiveRoute, suffix, dt.getPrimaryKey().getAlias());
                    ret.add(rootConfig);
                    try {
                        // getLinkSet is static, hence the null target; a null link set means no
                        // tracker or snapshot configs are added.
                        Object linkSet = getLinkSet.invoke(null, entitynumber);
                        if (linkSet != null) {
                            String tc = (String) getTrackerTable.invoke(linkSet);
                            // A blank tracker table skips the snapshot table too, because the
                            // snapshot config is built as a child of the tracker config.
                            if (tc != null && tc.trim().length() > 0) {
                                tc = tc.trim().toLowerCase();
                                // Named "<entity>.track"; it pairs FTBillId with the root primary
                                // key and passes FID as its own key.
                                ArchiveConfig tcConfig = ArchiveConfig.childrenTable(dt.getName().toLowerCase() + ".track", tc, tc + logicSuffix, "FTBillId", dt.getPrimaryKey().getAlias(), rootConfig, "FID");
                                ((ChildrenArchiveConfig) tcConfig).setTcTableConfig();

                                // The snapshot config hangs off the tracker config, pairing FID
                                // with FID and passing FEntryId as its own key.
                                String wb = (String) getWbSnapTable.invoke(linkSet);
                                ret.add(tcConfig);
                                if (wb != null && wb.trim().length() > 0) {
                                    wb = wb.trim().toLowerCase();
                                    ArchiveConfig wbConfig = ArchiveConfig.childrenTable(dt.getName().toLowerCase() + ".wb", wb, wb + logicSuffix, "FID", "FID", tcConfig, "FEntryId");
                                    ((ChildrenArchiveConfig) wbConfig).setWbTableConfig();
                                    ret.add(wbConfig);
                                }
                            }
                        }
                    } catch (Exception e) {
                        throw ExceptionUtil.wrap(e);
                    }
                    // Extension and entry configs are appended after the link configs, so the root
                    // config stays first in the list.
                    collectShardingConfig(dt, true, rootConfig, ret);
                    // Assigned only once the list is complete, so with the volatile field other
                    // threads never see a partial list.
                    archiveConfigs = ret;
                }
            }
        }
        return archiveConfigs;
    }

    /**
     * Recursive walk over an entity type. A non-root type first gets its own child config under
     * parent, then its properties are scanned. The type's extension configs are appended before
     * the nested entry configs gathered in childList, so each level's extension tables come before
     * its sub-entries.
     */
    private void collectShardingConfig(IDataEntityType dt, boolean rootDT, ArchiveConfig parent, List<ArchiveConfig> list) {
        ArchiveConfig currentLevelShardingConfig = parent;
        if (!rootDT) {
            // For a child entry, both link fields are the parent type's primary key; the name is
            // the parent config's name plus the lowercased type name, e.g. "bill" and "Entry" give
            // "bill.entry".
            String pkField = dt.getParent().getPrimaryKey().getAlias();
            String childrenName = parent.getName() + '.' + dt.getName().toLowerCase();
            ArchiveConfig children = ArchiveConfig.childrenTable(childrenName, dt.getAlias(),
                    dt.getAlias() + logicSuffix, pkField, pkField, parent, ORM.create().getDataEntityType(childrenName).getPrimaryKey().getAlias());
            list.add(children);
            currentLevelShardingConfig = children;
        }
        List<ArchiveConfig> childList = new ArrayList<>(10);
        // A set, so several fields in one table group produce a single extension config.
        Set<String> tableGroupSet = new HashSet<>();
        DataEntityPropertyCollection dps = dt.getProperties();
        for (int i = 0, n = dps.size(); i < n; i++) {
            IDataEntityProperty dp = dps.get(i);
            collectShardingConfig(dp, tableGroupSet, currentLevelShardingConfig, childList);
        }
        String pkField = dt.getPrimaryKey().getAlias();
        // Root extensions share the entity name, and child ones use the dotted path; the same name
        // is used to look up the primary key.
        String name = rootDT ? dt.getName().toLowerCase() : parent.getName() + '.' + dt.getName().toLowerCase();
        for (String ext : tableGroupSet) {
            // The table is the alias plus "_" plus the group code, plus the logic suffix for the
            // real table, linked to this level by its primary key.
            ArchiveConfig extConfig = ArchiveConfig.childrenTable(name, dt.getAlias() + '_' + ext,
                    dt.getAlias() + '_' + ext + logicSuffix, pkField, pkField, currentLevelShardingConfig, ORM.create().getDataEntityType(name).getPrimaryKey().getAlias());
            setAttr(extConfig);
            list.add(extConfig);
        }
        if (!childList.isEmpty()) {
            list.addAll(childList);
        }

    }

    /**
     * Sorts one property. Locale collections add group "L", and entry collections with an alias
     * become a link-table config or a recursive child entity. Plain fields add their table group,
     * and complex properties add nothing.
     */
    private void collectShardingConfig(IDataEntityProperty dp, Set<String> tableGroupSet,
                                       ArchiveConfig currentLevelShardingConfig,
                                       List<ArchiveConfig> childList) {
        if (dp instanceof ICollectionProperty) {
            if (dp instanceof DynamicLocaleProperty) {
                tableGroupSet.add("L");
            } else {
                IDataEntityType itemDT = ((ICollectionProperty) dp).getItemType();
                if (IEntryType.class.isAssignableFrom(itemDT.getClass()) && itemDT.getAlias() != null && itemDT.getAlias().trim().length() > 0) {
                    Class<?> cls = itemDT.getClass();
                    // Link entries become leaf configs flagged as link tables and are not
                    // descended into.
                    if (linkEntryType.isAssignableFrom(cls)) {
                        String pkField = itemDT.getParent().getPrimaryKey().getAlias();
                        String childrenName = currentLevelShardingConfig.getName() + '.' + itemDT.getName().toLowerCase();
                        ArchiveConfig children = ArchiveConfig.childrenTable(childrenName, itemDT.getAlias(),
                                itemDT.getAlias() + logicSuffix, pkField, pkField, currentLevelShardingConfig,
                                ORM.create().getDataEntityType(childrenName).getPrimaryKey().getAlias());
                        ((ChildrenArchiveConfig) children).setLkTableConfig();
                        childList.add(children);
                    } else {
                        collectShardingConfig(itemDT, false, currentLevelShardingConfig, childList);
                    }
                }

            }
        } else if (dp instanceof IComplexProperty) {
            // 复杂属性忽略
        } else {
            // 普通字段
            if (ORMUtil.isDbIgnoreRefBaseData(dp)) {
                // 基础资料特殊字段, 忽略
            } else {
                if (ORMUtil.isDbIgnore(dp)) {
                }
                // Codes are uppercased, so one group spelled in different cases yields one config.
                String tableGroup = dp.getTableGroup();
                if (tableGroup != null && tableGroup.length() > 0) {
                    tableGroupSet.add(tableGroup.toUpperCase());
                }
            }
        }
    }

    /**
     * These checks return false for a root config, since only ChildrenArchiveConfig carries the
     * table-kind flags.
     */
    public static boolean isLangOrGroupTableDBConfig(ArchiveConfig sc) {
        return isLangTableDBConfig(sc) || isGroupTableDBConfig(sc);
    }

    public static boolean isLangTableDBConfig(ArchiveConfig sc) {
        return sc instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig) sc).isLangTableConfig();
    }

    public static boolean isGroupTableDBConfig(ArchiveConfig sc) {
        return sc instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig) sc).isGroupTableConfig();
    }

    public static boolean isTcTableDBConfig(ArchiveConfig sc) {
        return sc instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig) sc).isTcTableConfig();
    }

    public static boolean isWbTableDBConfig(ArchiveConfig sc) {
        return sc instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig) sc).isWbTableConfig();
    }

    public static boolean isLkTableDBConfig(ArchiveConfig sc) {
        return sc instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig) sc).isLkTableConfig();
    }

    /**
     * Tables ending in "_l" are flagged as language tables; every other extension table is flagged
     * as a group table.
     */
    private static void setAttr(ArchiveConfig sc) {
        if (sc.getTable().endsWith("_l")) {
            ((ChildrenArchiveConfig) sc).setLangTableConfig();
        } else {
            ((ChildrenArchiveConfig) sc).setGroupTableConfig();
        }
    }

    /**
     * Groups configs that move together: language, group and link tables go under their parent,
     * and every other config goes under itself. Each key is therefore a config that is not itself
     * one of those three kinds.
     */
    public Multimap<ArchiveConfig, ArchiveConfig> getGroupConfigs(List<ArchiveConfig> shardingConfigs) {
        Multimap<ArchiveConfig, ArchiveConfig> multimap = ArrayListMultimap.create();
        for (ArchiveConfig ac : shardingConfigs) {
            if (ArchiveConfigEntity.isLangOrGroupTableDBConfig(ac) || ArchiveConfigEntity.isLkTableDBConfig(ac)) {
                multimap.put(((ChildrenArchiveConfig) ac).getParent(), ac);
            } else {
                multimap.put(ac, ac);
            }
        }
        return multimap;
    }

    /**
     * Maps each table name to its group key, e.g. a language table and its parent both map to the
     * parent; if a table name repeats, the last entry wins.
     */
    public Map<String, ArchiveConfig> getReverseKeyConfigs(Multimap<ArchiveConfig, ArchiveConfig> multimap) {
        Map<ArchiveConfig, Collection<ArchiveConfig>> map = multimap.asMap();
        Map<String, ArchiveConfig> reverseKeyMap = new HashMap<>();
        for (Map.Entry<ArchiveConfig, Collection<ArchiveConfig>> entry : map.entrySet()) {
            ArchiveConfig key = entry.getKey();
            for (ArchiveConfig value : entry.getValue()) {
                reverseKeyMap.put(value.getTable(), key);
            }
        }
        return reverseKeyMap;
    }

    /**
     * Orders group keys so parents precede children. Depth counts the ChildrenArchiveConfig links
     * up to the root: root 0, entry or tracker 1, snapshot or sub-entry 2. Equal depths are
     * ordered by table name, ignoring case.
     */
    public TreeSet<ArchiveConfig> getSortConfigKey(Multimap<ArchiveConfig, ArchiveConfig> multimap) {
        TreeSet<ArchiveConfig> sortKey = new TreeSet<>((o1, o2) -> {
            int level1 = 0;
            if (o1 instanceof ChildrenArchiveConfig) {
                for (ArchiveConfig config = o1; config instanceof ChildrenArchiveConfig; config = ((ChildrenArchiveConfig) config).getParent()) {
                    level1++;
                }
            }
            int level2 = 0;
            if (o2 instanceof ChildrenArchiveConfig) {
                for (ArchiveConfig config = o2; config instanceof ChildrenArchiveConfig; config = ((ChildrenArchiveConfig) config).getParent()) {
                    level2++;
                }
            }
            if (level1 == level2) {
                return o1.getTable().compareToIgnoreCase(o2.getTable());
            }
            return level1 - level2;
        });
        Map<ArchiveConfig, Collection<ArchiveConfig>> map = multimap.asMap();
        for (Map.Entry<ArchiveConfig, Collection<ArchiveConfig>> entry : map.entrySet()) {
            sortKey.add(entry.getKey());
        }
        return sortKey;
    }


}
