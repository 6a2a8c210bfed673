/*
 * Runs sharded SQL through DB against real databases. setUp starts the test environment and uses
 * reflection to swap DBShardingRuntime's private loader for Loader. It then creates T without
 * sharding, turns sharding on, and waits until XDB reports T as sharded after a reload notice. The
 * first test writes four rows, checks they are split over T$0 and T$1, then limits writes to T and
 * lifts the limit again. The second test adds a three-table config straight to XDB's provider for
 * each route and checks TOP paging across the tables. tearDown switches sharding off, clears the
 * loader and drops every table whose name starts with T.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.ShardConfigLoader;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.xdb.sharding.strategy.number.PKModStrategy;

/**
 * Sharding through the DB API on MariaDB (KSQL TOP also on PostgreSQL): the configs come from the account's config loader
 * (Loader, set in place of the default loader), DB runs the SQL through XDB, and table read/write
 * limits reach the nodes through the config centre.
 */
class ShardingJobsTest {
    /**
     * Name of the sharded table; its sharding tables are T plus "$0" and "$1", and cleanup finds
     * them by this name as a prefix.
     */
    static final String T = DBJobsTest.table("basedata", "shard");

    /**
     * The stored sharding configs of the test: T hash-sharded by fcat over two tables.
     */
    public static class Loader implements ShardConfigLoader {
        /**
         * Returns one config in a new set on each call: T split over two tables by a hash of the
         * string column fcat, with the row range less10.
         */
        @Override
        public Set<ShardingConfig> loadAll() {
            return new HashSet<>(Arrays.asList(ShardingConfig.table(T, T, new FieldDefine[] { new FieldDefine(T, "fcat", FieldType.STRING) },
                    new HashModStrategy(2), DataRowsRange.less10, null)));
        }

        /**
         * Every entity name gets the same single config, since T is the only sharded table here.
         */
        @Override
        public Set<ShardingConfig> load(String entityName) {
            return loadAll();
        }

        @Override
        public String getEntityMainTable(String entityName) {
            return T;
        }

        /**
         * Installs the given request context on this thread around the task; the try closes it
         * afterwards, and any failure, checked or not, is rethrown wrapped in
         * IllegalStateException.
         */
        @Override
        public void runWithDBAccessible(Runnable runnable, RequestContextInfo rc) {
            try (AutoCloseable ac = rc.setupThreadRequestContext()) {
                runnable.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        DBTestEnv.start();
        // the program's default loader (046_xdb) reads t_cbs_shard_config; this test uses its own
        loaderField().set(null, new Loader());
        // The no-sharding hint keeps the DDL on the plain table name, before sharding is switched
        // on.
        DB.execute(DBRoute.basedata, NoShardingHint.genNoShardingSQL("create table " + T + " (fid bigint primary key, fcat varchar(10))"));
        DB.setEnableSharding(true);
        count(NoShardingHint.genNoShardingSQL("select 0")); // the node's XDB set up, and hearing reloads
        // The reload notice makes the runtime read Loader; polling for up to 10 000 ms allows for
        // the reload not being immediate.
        ShardingManager.get().notifyReloadShardingConfig(T);
        assertTrue(Await.until(() -> XDB.get().isSharding(T), 10_000));
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Sharding is switched off and the loader field set back to null before the drops, so the
        // runtime no longer uses Loader.
        DB.setEnableSharding(false);
        loaderField().set(null, null);
        // Drops T, T$0 and T$1 by matching the lower-cased prefix; the hint keeps each drop on the
        // named physical table.
        for (String t : DB.getTables(DBRoute.basedata)) {
            if (t.toLowerCase().startsWith(T)) {
                DB.execute(DBRoute.basedata, NoShardingHint.genNoShardingSQL("drop table " + t));
            }
        }
        DBTestEnv.leave();
    }

    /**
     * Opens the private field loader of DBShardingRuntime; set(null, ...) works on it because it
     * is static.
     */
    static java.lang.reflect.Field loaderField() throws Exception {
        java.lang.reflect.Field f = DBShardingRuntime.class.getDeclaredField("loader");
        f.setAccessible(true);
        return f;
    }

    /**
     * Reads the first column of the first row as a long, or -1 when the query returns no rows.
     */
    static long count(String sql) {
        return DB.query(DBRoute.basedata, sql, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    @Test
    void rowsGoToShardingTablesAndLimitsHoldWrites() throws Exception {
        assertTrue(DB.isXDBEnable());
        // Four distinct fcat values; which of the two tables each row lands in depends on the
        // hash, so only totals are checked.
        DB.executeBatch(DBRoute.basedata, "insert into " + T + " (fid, fcat) values (?, ?)",
                Arrays.asList(new Object[] { 1L, "A" }, new Object[] { 2L, "B" }, new Object[] { 3L, "C" }, new Object[] { 4L, "D" }));
        assertTrue(XDB.get().isSharding(T));
        assertEquals(4, count("select count(*) from " + T));
        // Counting each physical table under the no-sharding hint bypasses routing; a sum of 4
        // shows no row was lost or written twice.
        assertEquals(4, count(NoShardingHint.genNoShardingSQL("select count(*) from " + T + "$0"))
                + count(NoShardingHint.genNoShardingSQL("select count(*) from " + T + "$1")));
        // A filter on the sharding column fcat finds the one row with C.
        assertEquals(1, count("select count(*) from " + T + " where fcat = 'C'"));

        // The wait setting is lowered to one second before writes are limited; the update below is
        // expected to fail with "not writeable".
        TestZooKeeper.setCommon("db.sharding.table.rw.wait.seconds", "1");
        ShardingManager.get().notifyLimitTableRW(T, false);
        assertTrue(DBRulesTest.message(assertThrows(RuntimeException.class,
                () -> DB.update(DBRoute.basedata, "update " + T + " set fcat = 'E' where fid = 5"))).contains("not writeable"));
        // Inside the DBAnyRWContext the same update is allowed despite the limit; no row has fid
        // 5, so it changes nothing, and the context closes with the try.
        try (DBAnyRWContext any = DBShardingRuntime.get().setupThreadDBAnyRWContext()) {
            DB.update(DBRoute.basedata, "update " + T + " set fcat = 'E' where fid = 5");
        }
        // true lifts the limit, after which deleting fid 4 goes through and the count falls from 4
        // to 3.
        ShardingManager.get().notifyLimitTableRW(T, true);
        DB.update(DBRoute.basedata, "delete from " + T + " where fid = ?", new Object[] { 4L });
        assertEquals(3, count("select count(*) from " + T));
    }

    /**
     * Collects the first column of every row as a Long, in result order.
     */
    static List<Long> fids(DBRoute route, String sql, Object... params) {
        return DB.query(route, sql, params, rs -> {
            List<Long> ret = new ArrayList<>();
            while (rs.next()) {
                ret.add(rs.getLong(1));
            }
            return ret;
        });
    }

    /**
     * Run once for the basedata route on MariaDB and once for pg on PostgreSQL.
     */
    @ParameterizedTest
    @ValueSource(strings = { "basedata", "pg" })
    void topPagesOverAllShardingTables(String routeKey) throws Exception {
        DBRoute route = DBRoute.of(routeKey);
        String t = DBJobsTest.table(routeKey, "top");
        DB.execute(route, NoShardingHint.genNoShardingSQL("create table " + t + " (fid bigint primary key, forg bigint)"));
        // This config is added straight to XDBConfig's provider, three tables by PKModStrategy on
        // forg, and removed in finally.
        XDBConfig.getShardingConfigProvider().addConfigs(ShardingConfig.table(t, t, new FieldDefine[] { new FieldDefine(t, "forg", FieldType.LONG) },
                new PKModStrategy(3), DataRowsRange.less10, null));
        try {
            List<Object[]> rows = new ArrayList<>();
            // Fids 1 to 9 with forg = fid % 3, so forg 1 holds fids 1, 4 and 7, and the rows are
            // spread over the three tables.
            for (long fid = 1; fid <= 9; fid++) {
                rows.add(new Object[] { fid, fid % 3 });
            }
            DB.executeBatch(route, "insert into " + t + " (fid, forg) values (?, ?)", rows);
            // TOP has to be applied after merging all tables in fid order, giving 1 to 4 although
            // they come from different tables.
            assertEquals(Arrays.asList(1L, 2L, 3L, 4L), fids(route, "select top 4 fid from " + t + " order by fid"));
            // "top 2, 1" is read as 2 rows after skipping 1, giving fids 2 and 3; "top 2, 3" skips
            // 3 and gives 4 and 5.
            assertEquals(Arrays.asList(2L, 3L), fids(route, "select top 2, 1 fid from " + t + " order by fid"));
            assertEquals(Arrays.asList(4L, 5L), fids(route, "select top 2, 3 fid from " + t + " order by fid"));
            // BaseDB's algoKey hint (db.sql.withAlgoKey) before the statement
            assertEquals(Arrays.asList(2L, 3L), fids(route, "/*+v1algo*/select top 2, 1 fid from " + t + " order by fid"));
            // The LIMIT/OFFSET form under the same hint gives the same page as top 2, 1.
            assertEquals(Arrays.asList(2L, 3L), fids(route, "/*+v1algo*/select fid from " + t + " order by fid limit 2 offset 1"));
            String org = "select top 2 fid from " + t + " where forg = ? order by fid";
            // With forg = 1 the rows are fids 1, 4 and 7, and top 2 keeps 1 and 4.
            assertEquals(Arrays.asList(1L, 4L), fids(route, org, 1L));
            // With the forg filter, extracting the statement gives a single query.
            assertEquals(1, DB.extractQuery(route, org, new Object[] { 1L }).size());
        } finally {
            XDBConfig.getShardingConfigProvider().removeConfigs(t);
            for (String s : DB.getTables(route)) {
                if (s.toLowerCase().startsWith(t)) {
                    DB.execute(route, NoShardingHint.genNoShardingSQL("drop table " + s));
                }
            }
        }
    }
}
