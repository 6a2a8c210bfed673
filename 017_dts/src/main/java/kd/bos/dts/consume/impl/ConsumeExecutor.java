/*
 * Takes the destination rule and captured value from a message, turns the value into RowInfos with
 * toRows, and sends them to the outputter that OutputFactory builds for the rule: deleteTrans for
 * delete values, insertTrans for the rest. An ApplyException goes to the retry queue only when no
 * DtsRetryContext is set, and is rethrown either way.
 */
package kd.bos.dts.consume.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dts.OutputFactory;
import kd.bos.dts.RowInfo;
import kd.bos.dts.exception.ApplyException;
import kd.bos.dts.retry.DtsRetryContext;
import kd.bos.dts.retry.Retry;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DeleteDataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.InsertDataSyncValue;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.UpdateDataSyncValue;

/**
 * Applies a sync message: the captured rows become RowInfos (insert and update rows with their
 * column values, delete rows by key) written through the destination's outputter. Rows the
 * destination refused are sent to the retry queue (outside a retry).
 */
public class ConsumeExecutor {

    public static void consume(Map<String, Object> message) {
        DestinationTransRule destination = (DestinationTransRule) message.get("destination");
        DataSyncValue value = (DataSyncValue) message.get("datasyncvalue");
        List<RowInfo> rows = toRows(value);
        // A value of an unhandled kind, or one with no rows, yields an empty list and ends here
        // without building an outputter.
        if (rows.isEmpty()) {
            return;
        }
        try {
            if (value instanceof DeleteDataSyncValue) {
                OutputFactory.getOutputterIUD(destination).deleteTrans(rows);
            } else {
                OutputFactory.getOutputterIUD(destination).insertTrans(rows);
            }
        } catch (ApplyException e) {
            // Inside a retry the context is set, so a failing retry does not queue itself again;
            // the caller still gets the exception.
            if (DtsRetryContext.get() == null) {
                Retry.get().send(destination, value.getEntityNumber(), e.getErrorIds());
            }
            throw e;
        }
    }

    private static List<RowInfo> toRows(DataSyncValue value) {
        List<RowInfo> rows = new ArrayList<>();
        // Lower-cased once, so every RowInfo of the value carries the same table spelling.
        String table = value.getTableName().toLowerCase();
        if (value instanceof InsertDataSyncValue) {
            InsertDataSyncValue v = (InsertDataSyncValue) value;
            // Insert rows take their key from the primary-key column of each row.
            int pk = indexOf(v.getColumns(), v.getPkName());
            for (Object[] r : v.getRows()) {
                rows.add(row(OperationType.INSERT, table, v.getEntityNumber(), r[pk], v.getColumns(), r));
            }
        } else if (value instanceof UpdateDataSyncValue) {
            UpdateDataSyncValue v = (UpdateDataSyncValue) value;
            List<Object[]> data = v.getRows();
            for (int i = 0; i < data.size(); i++) {
                // Update rows take their key from getTableOids at the row's own index, so the two
                // lists line up by position.
                rows.add(row(OperationType.UPDATE, table, v.getEntityNumber(), v.getTableOids().get(i), v.getColumns(),
                        data.get(i)));
            }
        } else if (value instanceof DeleteDataSyncValue) {
            DeleteDataSyncValue v = (DeleteDataSyncValue) value;
            // Delete rows carry only type, table, entity and key, with no column data.
            for (Object id : v.getOids()) {
                RowInfo r = new RowInfo();
                r.setType(OperationType.DELETE.getName());
                r.setTable(table);
                r.setEntityNumber(v.getEntityNumber());
                r.setKey(id);
                rows.add(r);
            }
        }
        return rows;
    }

    private static RowInfo row(OperationType type, String table, String entityNumber, Object key,
            List<String> columns, Object[] values) {
        RowInfo r = new RowInfo();
        r.setType(type.getName());
        r.setTable(table);
        r.setEntityNumber(entityNumber);
        r.setKey(key);
        // Pairs columns and values by position up to the shorter of the two; e.g. 3 columns and 2
        // values store 2 entries, under lower-case names.
        for (int i = 0; i < columns.size() && i < values.length; i++) {
            r.getData().put(columns.get(i).toLowerCase(), values[i]);
        }
        return r;
    }

    private static int indexOf(List<String> columns, String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        // When no column matches the name, column 0 is used as the key.
        return 0;
    }
}
