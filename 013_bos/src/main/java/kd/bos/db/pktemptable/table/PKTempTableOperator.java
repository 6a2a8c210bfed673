/*
 * Builds and runs the SQL for the temp tables of one database kind. Before opening its transaction
 * handle, each method pins the route to its primary with __setRouteForceMaster. create runs under
 * requiresNew; insert, delete, truncate and drop run with transactions not supported, so their
 * effects do not wait on the caller's commit or rollback. Table names are concatenated into the
 * SQL, while keys and versions are bound as parameters.
 */
package kd.bos.db.pktemptable.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.ddl.MySQLDialectDDLSqlProvider;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.xdb.hint.NoShardingHint;

/**
 * The SQL of the new-version PK temp tables on one kind of database: a table has the key field
 * FID, the version field FVERSION (and with db.temptable.table_create_with_pk a primary key
 * FPKID); MySQL tables are made by MySQLDialectDDLSqlProvider, the others by KSQL. Every change
 * runs on the route's primary, outside the caller's transaction (committed at once).
 */
public class PKTempTableOperator {
    /**
     * Rows per executeBatch call in insert.
     */
    private static final int BATCH = 5000;

    private final DBType dbType;

    PKTempTableOperator(DBType dbType) {
        this.dbType = dbType;
    }

    private static String ksql(String sql) {
        return NoShardingHint.genNoShardingSQL(sql);
    }

    public void create(DBRoute route, InnerPKTempTable table) {
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle h = TX.requiresNew("pktemp_create")) {
            // MySQL tables are built by the dialect provider with default create options, and the
            // method returns before the KSQL path.
            if (dbType == DBType.MySQL) {
                DB.execute(route, new MySQLDialectDDLSqlProvider().getCreateTempTableSql(table,
                        new MySQLDialectDDLSqlProvider.CreateTableOption()));
                return;
            }
            String name = table.getName();
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name).append(" (FID ");
            switch (table.getType()) {
                case LONG:
                    sql.append("BIGINT");
                    break;
                case STRING:
                    sql.append("VARCHAR(32)");
                    break;
                default:
                    // A non-positive configured length falls back to 80: 0 gives VARCHAR(80),
                    // while 200 gives VARCHAR(200).
                    int len = PKTempTableConfig.getBigStringLength();
                    sql.append("VARCHAR(").append(len <= 0 ? 80 : len).append(')');
            }
            // insert reads the same flag to decide whether to supply an FPKID value for each row.
            if (PKTempTableConfig.isTableCreateWithPk()) {
                sql.append(", FPKID BIGINT NOT NULL PRIMARY KEY");
            }
            sql.append(", FVERSION INT NOT NULL)");
            DB.execute(route, ksql(sql.toString()));
            // delete filters on FVERSION, so this index is created for every table; the FID index
            // depends on configuration.
            DB.execute(route, ksql("CREATE INDEX IDX_" + name + "_FVERSION ON " + name + " (FVERSION)"));
            if (PKTempTableConfig.isTempWithIndex()) {
                DB.execute(route, ksql("CREATE INDEX IDX_" + name + "_FID ON " + name + " (FID)"));
            }
        }
    }

    public boolean validTable(DBRoute route, String name) {
        return DB.exitsTable(route, name);
    }

    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> pks, int version) {
        // An empty collection returns before any id is generated or any SQL runs.
        if (pks.isEmpty()) {
            return;
        }
        boolean withPK = PKTempTableConfig.isTableCreateWithPk();
        String sql = ksql("INSERT INTO " + table.getName() + " (FID, FVERSION" + (withPK ? ", FPKID) VALUES (?, ?, ?)" : ") VALUES (?, ?)"));
        // One id per key, generated up front and picked by i in the order the keys are iterated.
        long[] ids = withPK ? ID.genLongIds(pks.size()) : null;
        List<Object[]> batch = new ArrayList<>(Math.min(BATCH, pks.size()));
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle h = TX.notSupported("pktemp_insert")) {
            int i = 0;
            for (Object pk : pks) {
                batch.add(withPK ? new Object[] { pk, version, ids[i] } : new Object[] { pk, version });
                i++;
                // Example: 12,000 keys go out as batches of 5000 and 5000 inside the loop, then a
                // final 2000 after it.
                if (batch.size() == BATCH) {
                    DB.executeBatch(route, sql, batch);
                    batch = new ArrayList<>(BATCH);
                }
            }
            if (!batch.isEmpty()) {
                DB.executeBatch(route, sql, batch);
            }
        }
    }

    public void delete(DBRoute route, InnerPKTempTable table, Set<Integer> versions) {
        if (versions.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(table.getName()).append(" WHERE FVERSION IN (");
        // One placeholder per version: {3, 5} gives WHERE FVERSION IN (?,?), and toArray binds the
        // values in the set's iteration order.
        for (int i = 0; i < versions.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle h = TX.notSupported("pktemp_delete")) {
            DB.execute(route, ksql(sql.toString()), versions.toArray());
        }
    }

    public void truncate(DBRoute route, InnerPKTempTable table) {
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle h = TX.notSupported("pktemp_truncate")) {
            DB.execute(route, ksql("TRUNCATE TABLE " + table.getName()));
        }
    }

    public void drop(DBRoute route, String name) {
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle h = TX.notSupported("pktemp_drop")) {
            // Takes a bare name rather than a table object, so a drop request needs only the route
            // and the name.
            DB.execute(route, ksql("DROP TABLE " + name));
        }
    }

    @Override
    public String toString() {
        return "PKTempTableOperator(" + dbType + ')';
    }
}
