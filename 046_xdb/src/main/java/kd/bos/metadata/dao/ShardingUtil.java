/*
 * Walks an entity type depth first, including the entry types reached through its collection
 * properties. For each level whose alias matches a config's table, it adds one child-table
 * sharding config for each distinct table group that the level's plain properties name. Results
 * are appended in walk order: a level's group tables come first, then those of its entries in
 * property order. ORM resolves the entity number to its type once at the start.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.orm.ORM;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * Sharding helpers over entity metadata: the group tables (alias + '_' + table group) that the
 * properties of an entity and of its entries are stored in.
 */
public final class ShardingUtil {

    private ShardingUtil() {
    }

    /**
     * One group-table config per table group of each level (the entity and its entries) whose
     * level config is in configs; each joins its level table on the level's primary key.
     */
    public static List<ShardingConfig> getGroupTableShardingConfigsInEntityByNumber(String entityNumber,
            List<ShardingConfig> configs, boolean isMock) {
        List<ShardingConfig> ret = new ArrayList<>();
        // ret is filled in place by the recursion. An entity with no matching level or no groups
        // gives an empty list.
        collect(ORM.create().getDataEntityType(entityNumber), configs, ret, isMock);
        return ret;
    }

    private static void collect(IDataEntityType dt, List<ShardingConfig> configs, List<ShardingConfig> ret,
            boolean isMock) {
        ShardingConfig level = null;
        for (ShardingConfig sc : configs) {
            // The level's config is the first whose table equals the alias, ignoring case. A null
            // alias or no match means the level adds nothing itself, but its entries are still
            // searched.
            if (dt.getAlias() != null && dt.getAlias().equalsIgnoreCase(sc.getTable())) {
                level = sc;
                break;
            }
        }
        Set<String> groups = new LinkedHashSet<>();
        List<IDataEntityType> entries = new ArrayList<>();
        DataEntityPropertyCollection dps = dt.getProperties();
        for (int i = 0, n = dps.size(); i < n; i++) {
            IDataEntityProperty dp = dps.get(i);
            if (dp instanceof ICollectionProperty) {
                // Locale collections and collections whose items are not IEntryType are not
                // recursed into. Their properties add no groups either.
                if (!(dp instanceof DynamicLocaleProperty)) {
                    IDataEntityType itemDT = ((ICollectionProperty) dp).getItemType();
                    if (itemDT instanceof IEntryType) {
                        entries.add(itemDT);
                    }
                }
            } else if (dp.getTableGroup() != null && dp.getTableGroup().trim().length() > 0) {
                // Groups are trimmed and lower-cased, and the LinkedHashSet keeps them in
                // first-seen order. So " G1", "g1" and "G1 " give a single group "g1".
                groups.add(dp.getTableGroup().trim().toLowerCase());
            }
        }
        if (level != null) {
            String pkField = dt.getPrimaryKey().getAlias();
            for (String group : groups) {
                // Alias "t_a" with group "g1" gives the table "t_a_g1", under the level config's
                // name. It is joined to the level by the primary key alias on both sides.
                ShardingConfig gc = ShardingConfig.childrenTable(level.getName(), dt.getAlias() + '_' + group,
                        pkField, pkField, level, isMock);
                ((ChildrenTableConfig) gc).setGroupTableConfig();
                ret.add(gc);
            }
        }
        for (IDataEntityType entry : entries) {
            collect(entry, configs, ret, isMock);
        }
    }
}
