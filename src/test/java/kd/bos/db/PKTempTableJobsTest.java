/*
 * Tests primary-key temp tables on both routes: the old API with its registry table and cleaner
 * services, and the new API with its meta table and versions. Feature switches are set through
 * ZooKeeper, and each test waits until the config reads them before going on. Tables are created
 * through the temp-table classes and closed by try-with-resources, after which the tests check
 * what closing or cleaning left in the database.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.db.pktemptable.PKTempTables;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.cleaner.PKTempTableDBRegistryClearService;
import kd.bos.db.temptable.pk.cleaner.PKTempTableLeakClearService;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;

/**
 * PK temp tables, old API (pooled tables, registry in t_pktemp_instance, cleaners) and new API
 * (T_PKTEMP_META, versions), on MariaDB and PostgreSQL.
 */
class PKTempTableJobsTest {

    @BeforeAll
    static void setUp() throws Exception {
        DBTestEnv.start();
    }

    @AfterAll
    static void tearDown() {
        DBTestEnv.leave();
    }

    /**
     * Runs a counting query with parameters; -1 means no row came back.
     */
    static long count(DBRoute route, String sql, Object... params) {
        return DB.query(route, sql, params, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    @ParameterizedTest
    @ValueSource(strings = { "basedata", "pg" })
    void oldApiTableAndSqlBuilderIn(String routeKey) {
        DBRoute route = DBRoute.of(routeKey);
        String name;
        // Creates an old-API temp table of long keys; all three inserted ids must be counted.
        try (kd.bos.db.temptable.pk.PKTempTable tt = kd.bos.db.temptable.pk.PKTempTable.createPKLong(route)) {
            name = tt.getTable();
            tt.insert(Arrays.asList(1L, 2L, 3L));
            assertEquals(3, count(route, "select count(*) from " + name));
        }
        String t = DBJobsTest.table(routeKey, "pkin");
        DB.execute(route, "create table " + t + " (fid bigint)");
        List<Object[]> rows = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        // Rows hold 0 to 49 and ids are the even numbers 0 to 98, so the evens 0 to 48, 25 of
        // them, match.
        for (long i = 0; i < 50; i++) {
            rows.add(new Object[] { i });
            ids.add(i * 2);
        }
        DB.executeBatch(route, "insert into " + t + " (fid) values (?)", rows);
        // A threshold of 10 puts the 50 ids above it, so the count is checked past the threshold;
        // finally clears the property.
        System.setProperty("orm.opt.in.threshold", "10");
        try {
            Long n = DB.query(route, new SqlBuilder().append("select count(*) from " + t + " where").appendIn("fid", ids),
                    rs -> rs.next() ? rs.getLong(1) : -1L);
            assertEquals(25, n);
        } finally {
            System.clearProperty("orm.opt.in.threshold");
            DB.execute(route, "drop table " + t);
        }
    }

    @Test
    void cleanersDropLeakedAndCrashedTables() throws Exception {
        DBRoute route = DBRoute.basedata;
        try (kd.bos.db.temptable.pk.PKTempTable tt = kd.bos.db.temptable.pk.PKTempTable.createPKLong(route)) {
            // Opening an old-API table is expected to create the registry table t_pktemp_instance.
            assertTrue(DB.exitsTable(route, "t_pktemp_instance"));
        }
        String leaked = "TEMP_A" + DBTestEnv.TENANT.toUpperCase() + "_ZZ";
        String crashed = "TEMP_A" + DBTestEnv.TENANT.toUpperCase() + "_ZY";
        DB.execute(route, "create table " + leaked + " (fid bigint)");
        DB.execute(route, "create table " + crashed + " (fid bigint)");
        // Registers suffix ZY to an instance whose creation and heartbeat times are at the epoch;
        // the registry cleaner must then drop that table and delete the row.
        DB.execute(route, "insert into t_pktemp_instance (FInstanceId, FTableSuffix, FCreateTime, FLastHeartbeatTime) values (?, ?, ?, ?)",
                new Object[] { "crashed-" + DBTestEnv.TENANT, "ZY", new java.util.Date(0), new java.util.Date(0) });
        new PKTempTableDBRegistryClearService().doTask();
        assertFalse(DB.exitsTable(route, crashed));
        assertEquals(0, count(route, "select count(*) from t_pktemp_instance where FInstanceId = ?", "crashed-" + DBTestEnv.TENANT));
        // The leaked table has no registry row; the leak cleaner runs after clear_leak_table is
        // turned on and the config reads it, and must drop the table.
        TestZooKeeper.setCommon("db.pktemp.clear_leak_table", "true");
        assertTrue(Await.until(kd.bos.db.temptable.pk.config.PKTempTableConfig::isClearLeakTable, 10_000));
        new PKTempTableLeakClearService().doTask();
        assertFalse(DB.exitsTable(route, leaked));
    }

    @ParameterizedTest
    @ValueSource(strings = { "basedata", "pg" })
    void newApiTableWithVersions(String routeKey) throws Exception {
        DBRoute route = DBRoute.of(routeKey);
        // Switches to the new version and waits until the config sees it.
        TestZooKeeper.setCommon("db.temptable.new_version", "true");
        assertTrue(Await.until(PKTempTableConfig::isNewVersion, 10_000));
        String name;
        try (PKTempTable tt = PKTempTables.createPKString(route)) {
            name = tt.getName();
            tt.insert(Arrays.asList("a", "b"));
            // Inserted rows carry version 0, and the table has exactly one row in T_PKTEMP_META.
            assertEquals(2, count(route, "select count(*) from " + name + " where " + tt.getVersionFieldName() + " = 0"));
            assertEquals(1, count(route, "select count(*) from T_PKTEMP_META where ftable_name = ?", name));
        }
        // After close, the meta row may disappear only later, so this waits up to 10 s before
        // checking that the table is dropped.
        assertTrue(Await.until(() -> count(route, "select count(*) from T_PKTEMP_META where ftable_name = ?", name) == 0, 10_000));
        assertFalse(DB.exitsTable(route, name));
        // Turns the new version off again.
        TestZooKeeper.setCommon("db.temptable.new_version", "false");
    }
}
