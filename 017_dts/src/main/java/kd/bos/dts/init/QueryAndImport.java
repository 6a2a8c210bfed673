/*
 * Builds a select list from the entity's simple properties, with the key first and then the
 * properties the config names (matched case-insensitively), and runs an ORM DataSet query over it.
 * Each row becomes an insert RowInfo whose data map is keyed by lowercased column names. Full
 * batches go to the consumer as they fill and are counted in the progress of the rule's split key;
 * the last partial batch is sent after the DataSet is closed.
 */
package kd.bos.dts.init;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.RowInfo;
import kd.bos.dts.rateofprogress.RateofprogressFactory;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.query.QFilter;

/**
 * Reads an entity's rows (the config's fields, those the filters pass) through the ORM and hands
 * them, as insert rows of the entity's table keyed by column name, to the consumer in batches; the
 * config key's progress counts them.
 */
public class QueryAndImport {
    private static final QueryAndImport instance = new QueryAndImport();

    public static QueryAndImport get() {
        return instance;
    }

    public void importData(DestinationTransRule rule, SyncConfigInfo config, int batchSize,
            Consumer<List<RowInfo>> consumer, QFilter[] filters) {
        String entityNumber = config.getEntitynumber();
        DynamicObjectType type = DataCacheReader.get().getDataEntityType(entityNumber);
        String pkName = DtsUtils.getEntityPKName(entityNumber);
        String table = DtsUtils.getTableNameByEntityNumber(entityNumber);
        List<ISimpleProperty> props = new ArrayList<>();
        // The key property is always selected first, even when the config does not list it.
        StringBuilder select = new StringBuilder(pkName);
        for (ISimpleProperty p : type.getProperties().getSimpleProperties(true)) {
            // The key is skipped here so that it is selected only once.
            if (!p.getName().equals(pkName) && (config.isAllFields() || contains(config.getEntityfields(), p.getName()))) {
                props.add(p);
                select.append(',').append(p.getName());
            }
        }
        // Progress is counted under the rule's key, so every import for the same entity and
        // destination adds to one counter.
        String key = DtsUtils.getEntitySplitKey(entityNumber, rule.getType().getName(), rule.getRegion(), rule.getMappingrule());
        List<RowInfo> batch = new ArrayList<>(batchSize);
        try (DataSet ds = ORM.create().queryDataSet("dts.import", entityNumber, select.toString(), filters, null)) {
            while (ds.hasNext()) {
                Row r = ds.next();
                RowInfo row = new RowInfo();
                row.setType(OperationType.INSERT.getName());
                row.setTable(table);
                row.setEntityNumber(entityNumber);
                row.setKey(r.get(pkName));
                Map<String, Object> data = row.getData();
                // Data is keyed by lowercased column names, the key column from DtsUtils and each
                // property's alias, while values are read by property name.
                data.put(DtsUtils.getEntityPKFiled(entityNumber).toLowerCase(), r.get(pkName));
                for (ISimpleProperty p : props) {
                    data.put(p.getAlias().toLowerCase(), r.get(p.getName()));
                }
                batch.add(row);
                // E.g. batchSize 1000 and 2500 rows give batches of 1000, 1000 and a final 500; a
                // fresh list follows each send, so the consumer may keep the one it received.
                if (batch.size() >= batchSize) {
                    consumer.accept(batch);
                    RateofprogressFactory.get(key).add(batch.size());
                    batch = new ArrayList<>(batchSize);
                }
            }
        }
        // For an empty result the consumer is never called and progress is not touched.
        if (!batch.isEmpty()) {
            consumer.accept(batch);
            RateofprogressFactory.get(key).add(batch.size());
        }
    }

    /**
     * Trims each comma-separated entry and compares ignoring case; e.g. "Name, amount" matches
     * both "name" and "Amount".
     */
    private static boolean contains(String fields, String name) {
        for (String f : fields.split(",")) {
            if (f.trim().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
