/*
 * Copies a collection of primary keys into a SQL Server table through the driver's bulk copy API.
 * The constructor chooses a key kind from the first value. The record adapter converts every value
 * to that kind and then hands the rows to bulk copy one at a time through next and getRowData. The
 * caller must supply a non-empty collection and a connection that can unwrap to a SQL Server
 * connection.
 */
package kd.bos.db.temptable.pk;

import com.microsoft.sqlserver.jdbc.ISQLServerBulkRecord;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.table.PKTempTableType;
import kd.bos.db.tx.TX;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sqlserver 批量插入
 */
public class SQLServerBulkInsert {

    private static final Logger log = LoggerFactory.getLogger(SQLServerBulkInsert.class);

    private final Connection conn;
    private final Collection<?> noNullValueSet;
    private final DBRoute route;
    private final PKTempTableType tableType;
    private final String tableName;

    public SQLServerBulkInsert(Connection conn, String tableName, Collection<?> noNullValueSet, DBRoute route) {
        this.conn = conn;
        this.noNullValueSet = noNullValueSet;
        this.route = route;
        this.tableName = tableName;
        // Only the first value decides the kind. An empty collection throws NoSuchElementException
        // here, and a value that is neither a number nor a string throws a RuntimeException.
        Object first = noNullValueSet.iterator().next();
        if (first instanceof Number) {
            this.tableType = PKTempTableType.PK_LONG;
        } else if (first instanceof String){
            // Strings of up to 32 characters map to the short-string kind, which matches the
            // length-32 column metadata below. For example, a 40-character first value makes every
            // row a big string.
            if (((String) first).length() <= 32) {
                this.tableType = PKTempTableType.PK_STRING;
            } else {
                this.tableType = PKTempTableType.PK_BIGSTRING;
            }
        } else {
            throw new RuntimeException("Unknown value type:" + first.getClass().getName());
        }
    }

    public void insert() throws SQLException {

        long startTimestamp = System.currentTimeMillis();
        // Routing is forced to the master before the copy, like the other insert paths.
        TX.__setRouteForceMaster(this.route.getRouteKey());
        SQLServerBulkArrayRecord bulk = new SQLServerBulkArrayRecord(this.noNullValueSet, this.tableType);
        Connection realConn = this.conn.unwrap(SQLServerConnection.class);
        SQLServerBulkCopy bulkCopy = new SQLServerBulkCopy(realConn);
        bulkCopy.setDestinationTableName(tableName);
        bulkCopy.writeToServer(bulk);
        log.info("/* BULK_INSERT_LOG:{} COST {}ms */BULK INSERT FROM {}",
                noNullValueSet.size(),
                (System.currentTimeMillis() - startTimestamp),
                tableName);
    }


    /**
     * Presents the keys to bulk copy as single-column rows. Column 1 is FID, and the conversion is
     * done once, up front.
     */
    private static class SQLServerBulkArrayRecord implements ISQLServerBulkRecord {
        private Map<Integer, ColumnMetadata> columnMetadata = new HashMap<Integer, ColumnMetadata>();
        private int position = -1;
        private final List<Object[]> data;
        private Object[] current;

        public SQLServerBulkArrayRecord(Collection<?> noNullValueSet, PKTempTableType type) {
            this.data = new ArrayList<>(noNullValueSet.size());
            switch (type) {
                case PK_STRING:
                    columnMetadata.put(1, new ColumnMetadata("FID", -9, 32, 0));
                    break;
                case PK_LONG:
                    columnMetadata.put(1, new ColumnMetadata("FID", -5, 0, 0));
                    break;
                case PK_BIGSTRING:
                    columnMetadata.put(1, new ColumnMetadata("FID", -9, PKTempTableConfig.getBigStringLength(), 0));
                    break;
                default:
                    throw new RuntimeException("Unknown pkTempTable type:" + type);
            }
            Object v;
            for (Object value : noNullValueSet) {
                // For the long kind, non-Long numbers are narrowed and any other value is parsed
                // from its text, so "42" becomes 42L. A value that cannot be parsed throws
                // NumberFormatException. For the string kinds, values that are not strings are
                // converted with toString.
                if (type == PKTempTableType.PK_LONG && !(value instanceof Long)) {
                    if (value instanceof Number) {
                        v = ((Number) value).longValue();
                    } else {
                        v = Long.parseLong(value.toString());
                    }
                } else if (type != PKTempTableType.PK_LONG && !(value instanceof String)) {
                    v = value.toString();
                } else {
                    v = value;
                }
                this.data.add(new Object[]{v});
            }
        }

        public Set<Integer> getColumnOrdinals() {
            return this.columnMetadata.keySet();
        }

        public String getColumnName(int index) {
            return this.columnMetadata.get(index).columnName;
        }

        public int getColumnType(int index) {
            return this.columnMetadata.get(index).columnType;
        }

        public int getPrecision(int index) {
            return this.columnMetadata.get(index).precision;
        }

        public int getScale(int index) {
            return this.columnMetadata.get(index).scale;
        }

        public boolean isAutoIncrement(int index) {
            return false;
        }

        /**
         * Returns the row made current by the last call to next. Calling it before next throws.
         */
        public Object[] getRowData() {
            if (this.position < 0) {
                throw new RuntimeException("Before getRowData should call next.");
            }
            return this.current;
        }

        /**
         * Moves the cursor forward and reports whether a row exists at the new position. Past the
         * last row it returns false without changing the current row.
         */
        public boolean next() {
            position ++;
            if (position >= data.size()) {
                return false;
            }
            this.current = data.get(position);
            return this.current != null;
        }
    }

    /**
     * Holds the name, type code, precision and scale that the bulk copy API asks for on each
     * column.
     */
    private static class ColumnMetadata {
        public final String columnName;
        public final int columnType;
        public final int precision;
        public final int scale;

        public ColumnMetadata(String columnName, int columnType, int precision, int scale) {
            this.columnName = columnName;
            this.columnType = columnType;
            this.precision = precision;
            this.scale = scale;
        }
    }
}
