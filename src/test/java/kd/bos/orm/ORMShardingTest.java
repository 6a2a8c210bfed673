package kd.bos.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestEnv;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;

/**
 * The ORM's batch insert and update of a bill sharded by its number over two tables, its entry
 * table sharded with it as its child (routed through the bill's PK index table, so the bill's
 * strategy indexes its PK, as a stored config's index_pk=true does), on MariaDB and PostgreSQL.
 */
class ORMShardingTest {

    @BeforeAll
    static void setUp() throws Exception {
        DBTestEnv.start();
    }

    @AfterAll
    static void tearDown() {
        DBTestEnv.leave();
    }

    /** The rows in the sharding tables (created on first write) of the table, its PK index table left out. */
    static long count(DBRoute route, String table) {
        long n = DB.query(route, NoShardingHint.genNoShardingSQL("select 0"), rs -> rs.next() ? rs.getLong(1) : -1L);
        for (String t : DB.getTables(route)) {
            if (t.toLowerCase().startsWith(table + "$") && !t.toLowerCase().endsWith("$pk")) {
                n += DB.query(route, "select count(*) from " + t, rs -> rs.next() ? rs.getLong(1) : -1L);
            }
        }
        return n;
    }

    @ParameterizedTest
    @ValueSource(strings = { "basedata", "pg" })
    void shardedBillSavedAndUpdated(String routeKey) {
        ORMJobsTest.Tables t = new ORMJobsTest.Tables(routeKey, routeKey);
        DBRoute route = t.route;
        DB.setEnableSharding(true);
        try {
            count(route, t.bill); // loads the stored configs first
            HashModStrategy hash = new HashModStrategy(2);
            hash.setIndexPK(true);
            ShardingConfig main = ShardingConfig.table(t.bill, t.bill, new FieldDefine[] { new FieldDefine(t.bill, "fnumber", FieldType.STRING) },
                    hash, DataRowsRange.less10, null);
            ShardingConfig child = ShardingConfig.childrenTable(t.entry, t.entry, "fid", "fid", main);
            XDBConfig.getShardingConfigProvider().addConfigs(main, child);
            ORM orm = ORM.create();
            Object id = t.saveBill(orm, 2, 5);
            DynamicObject b = orm.getById(t.bill, id);
            ORMJobsTest.entries(b).get(0).set("qty", 3);
            ORMJobsTest.entries(b).addNew().set("qty", 8);
            orm.save(b);
            assertEquals(Arrays.asList(3, 5, 8), ORMJobsTest.qtys(orm.getById(t.bill, id)));
            assertEquals(1, count(route, t.bill));
            assertEquals(3, count(route, t.entry));
            for (String table : new String[] { t.bill, t.entry }) {
                assertEquals(0L, (long) DB.query(route, NoShardingHint.genNoShardingSQL("select count(*) from " + table), rs -> rs.next() ? rs.getLong(1) : -1L));
            }
        } finally {
            XDBConfig.getShardingConfigProvider().removeConfigs(t.bill);
            XDBConfig.getShardingConfigProvider().removeConfigs(t.entry);
            DB.setEnableSharding(false);
            for (String table : DB.getTables(route)) {
                if (table.toLowerCase().startsWith(t.bill.substring(0, t.bill.length() - 4)) && table.contains("$")) {
                    DB.execute(route, "drop table " + table);
                }
            }
            t.close();
        }
    }
}
