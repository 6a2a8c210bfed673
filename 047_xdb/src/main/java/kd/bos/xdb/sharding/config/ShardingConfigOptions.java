/*
 * Keeps the per-config options and answers whether a table and field pair counts as indexed.
 * indexDefineCache merges table:field keys from both the sharding field definitions and the index
 * definitions, so hasIndexDefine is true for either kind. setIndexDefines rebuilds the cache from
 * the sharding fields already stored, so either setter order leaves both kinds present.
 * indexNameSet holds only the field names of the index definitions.
 */
package kd.bos.xdb.sharding.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ShardingConfigOptions {

    /**
     * The default is less10 until a config sets a range.
     */
    private DataRowsRange dataRowsRange = DataRowsRange.less10;

    private IndexDefine[] indexDefines;

    private final Set<String> indexDefineCache = new HashSet<>();

    private Map<String, FieldDefine> shardingFieldNameMap = Collections.emptyMap();

    private Set<String> indexNameSet = Collections.emptySet();

    private String dbRouteKey;

    public DataRowsRange getDataRowsRange() {
        return dataRowsRange;
    }

    public void setDataRowsRange(DataRowsRange dataRowsRange) {
        this.dataRowsRange = dataRowsRange;
    }

    public FieldDefine getShardingFieldDefines(String field) {
        // The argument is lowercased, but keys are stored exactly as getField returns them.
        // Lookups therefore match only when definitions use lowercase field names: a stored "ID"
        // is not found by "id".
        return shardingFieldNameMap.get(field.toLowerCase());
    }

    public void setShardingFieldDefines(FieldDefine[] shardingFieldDefines) {
        Map<String, FieldDefine> map = new HashMap<>(shardingFieldDefines.length);
        for (FieldDefine def:
                shardingFieldDefines) {
            // Each cache key takes the form table:field, for example t_a:id.
            this.indexDefineCache.add(def.getTable() + ':' + def.getField());
            map.put(def.getField(), def);
        }
        this.shardingFieldNameMap = Collections.unmodifiableMap(map);
    }

    public IndexDefine[] getIndexDefines() {
        return indexDefines;
    }

    public void setIndexDefines(IndexDefine[] indexDefines) {
        this.indexDefines = indexDefines;

        // Clearing also removes any sharding-field entries added earlier, so they are added back.
        this.indexDefineCache.clear();
        for (FieldDefine def :
                shardingFieldNameMap.values()) {
            this.indexDefineCache.add(def.getTable() + ':' + def.getField());
        }

        // A null array leaves indexNameSet empty, and the cache then holds only sharding-field
        // keys.
        if(indexDefines != null) {

            Set<String> set = new HashSet<>(3);

            for (IndexDefine def :
                    indexDefines) {
                this.indexDefineCache.add(def.getTable() + ':' + def.getField());
                set.add(def.getField());
            }

            this.indexNameSet = Collections.unmodifiableSet(set);
        } else {
            this.indexNameSet = Collections.emptySet();
        }
    }

    public boolean hasIndexDefine(String table, String field) {
        // Both parts are lowercased, so (T_A, Id) looks up t_a:id. Stored keys must be lowercase
        // to match.
        return this.indexDefineCache.contains(table.toLowerCase() + ':' + field.toLowerCase());
    }

    public Set<String> getIndexNameSet() {
        return indexNameSet;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }
}
