/*
 * Holds the sharding setup for a top-level table. The constructor lowercases the table name,
 * copies the field names out of the sharding field definitions, seeds the group-table set with the
 * table itself, and pushes the range, index and field definitions into the inherited options.
 * Unless built as a mock, it then passes itself to the strategy's initConfig, so the strategy
 * receives an already filled object. addGroupTable is package-private, so only code in this
 * package can add tables to the group.
 */
package kd.bos.xdb.sharding.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public class MainTableConfig extends BaseShardingConfig implements ShardingConfig {

    private final String name;

    private boolean enabled = true;
    private boolean indexPK = false;
    private String[] shardingFields;

    private String table;

    private ShardingStrategy shardingStragy;

    private Set<String> groupTables = new HashSet<>();

    MainTableConfig(String name, String table, FieldDefine[] shardingFieldDefines, ShardingStrategy shardingStragy, DataRowsRange dataRowsRange, IndexDefine[] indexDefines, boolean isMock){
        this.name = name;

        this.level = 1;

        this.shardingStragy = shardingStragy;
        // table must be non-null. It is stored lowercased, so getTable and the group set hold a
        // name such as T_A as t_a.
        this.table = table.toLowerCase();
        this.shardingFields = new String[shardingFieldDefines.length];
        for (int i = 0; i < shardingFieldDefines.length; i++) {
            this.shardingFields[i] = shardingFieldDefines[i].getField();
        }

        // The group set always contains the table itself, so getGroupTables is never empty.
        this.groupTables.add(this.table);

        this.getOptions().setDataRowsRange(dataRowsRange);
        this.getOptions().setIndexDefines(indexDefines);
        this.getOptions().setShardingFieldDefines(shardingFieldDefines);

        // This call comes last so the strategy sees the fields and options set above. Mock configs
        // skip strategy initialisation.
        if(!isMock) {
            shardingStragy.initConfig(this);
        }
    }

    @Override
    public String[] getShardingFields() {
        return shardingFields;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTable() {
        return table;
    }

    /**
     * The view is read-only; callers cannot add to it, and only addGroupTable changes the set.
     */
    public Set<String> getGroupTables() {
        return Collections.unmodifiableSet(groupTables);
    }

    void addGroupTable(String table) {
        this.groupTables.add(table);
    }

    @Override
    public ShardingStrategy getShardingStrategy() {
        return shardingStragy;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isIndexPK() {
        return indexPK;
    }

    @Override
    public void setIndexPK(boolean indexPK) {
        this.indexPK = indexPK;
    }

    @Override
    public String toString() {
        // A table t_a sharded on id prints as t_a:[id], followed by a comma and the strategy's
        // toString.
        return table + ':' + Arrays.asList(shardingFields) + ',' + this.shardingStragy;
    }
}
