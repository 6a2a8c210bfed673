package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.db.DB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * The sharding hints of a save: rows of a sharded table are written with a hint on the sharding
 * fields of their main entity, so XDB finds their sharding table without parsing the values.
 */
public class ShardingHinter {

    /**
     * A saved row's key column and value, with the entity (row) it belongs to.
     */
    public static class EntityColumnValue implements IColumnValuePair {
        private final kd.bos.dataentity.metadata.database.DbMetadataColumn column;
        private final Object value;
        private final DynamicObject dataEntity;

        public EntityColumnValue(kd.bos.dataentity.metadata.database.DbMetadataColumn column, Object value, DynamicObject dataEntity) {
            this.column = column;
            this.value = value;
            this.dataEntity = dataEntity;
        }

        @Override
        public kd.bos.dataentity.metadata.database.DbMetadataColumn getColumn() {
            return column;
        }

        @Override
        public Object getValue() {
            return value;
        }

        public DynamicObject getDataEntity() {
            return dataEntity;
        }
    }

    public static boolean isSharding(String tableName) {
        return DB.isXDBEnable() && DB.isSharded(tableName);
    }

    public static boolean isMainTable(String tableName) {
        return !(XDBConfig.getShardingConfigProvider().getConfig(tableName) instanceof ChildrenTableConfig);
    }

    /**
     * The main (root) entity of the row the pair belongs to, its key name put in parentPKNameRef;
     * null when the pair carries no entity.
     */
    public static DynamicObject getMainEntity(IColumnValuePair oid, AtomicReference<String> parentPKNameRef) {
        if (!(oid instanceof EntityColumnValue) || ((EntityColumnValue) oid).getDataEntity() == null) {
            return null;
        }
        DynamicObject obj = ((EntityColumnValue) oid).getDataEntity();
        while (obj.getParent() instanceof DynamicObject) {
            obj = (DynamicObject) obj.getParent();
        }
        parentPKNameRef.set(obj.getDataEntityType().getPrimaryKey().getName());
        return obj;
    }

    /**
     * A hint on the main entity's table and sharding field values, or null.
     */
    public static ShardingHintContext tryHint(IColumnValuePair oid) {
        DynamicObject main = getMainEntity(oid, new AtomicReference<>());
        return main == null ? null : hint(main, null);
    }

    /**
     * One hint for the rows of a batch (the values of all their main entities), or null when the
     * table is not sharded or the rows carry no entities.
     */
    public static ShardingHintContext tryHint(String tableName, ISaveMetaRow[] rows) {
        if (!isSharding(tableName) || rows.length == 0) {
            return null;
        }
        List<DynamicObject> mains = new ArrayList<>(rows.length);
        for (ISaveMetaRow row : rows) {
            DynamicObject main = getMainEntity(row.getParentOid(), new AtomicReference<>());
            if (main == null) {
                return null;
            }
            mains.add(main);
        }
        return hint(mains.get(0), mains);
    }

    private static ShardingHintContext hint(DynamicObject main, List<DynamicObject> all) {
        String mainTable = main.getDataEntityType().getAlias() == null ? main.getDataEntityType().getName()
                : main.getDataEntityType().getAlias();
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(mainTable);
        if (config == null || !config.isEnabled()) {
            return null;
        }
        String[] fields = config.getShardingFields();
        HintCondition[] conditions = new HintCondition[fields.length];
        for (int i = 0; i < fields.length; i++) {
            IDataEntityProperty p = findByColumn(main, fields[i]);
            if (p == null) {
                return null;
            }
            if (all == null) {
                conditions[i] = new HintCondition(fields[i], "=", p.getValue(main));
            } else {
                List<Object> values = new ArrayList<>(all.size());
                for (DynamicObject o : all) {
                    values.add(p.getValue(o));
                }
                conditions[i] = new HintCondition(fields[i], "in", values);
            }
        }
        return ShardingHintContext.create(mainTable, conditions);
    }

    private static IDataEntityProperty findByColumn(DynamicObject obj, String column) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            String c = p.getAlias() == null || p.getAlias().isEmpty() ? p.getName() : p.getAlias();
            if (c.equalsIgnoreCase(column)) {
                return p;
            }
        }
        return null;
    }
}
