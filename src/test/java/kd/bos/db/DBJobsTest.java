/*
 * Runs the same DB and TX calls against the MariaDB route basedata and the PostgreSQL route pg,
 * each test being parameterised over both. Each test creates its own tenant-named table, works on
 * it and drops it in a finally block, so a failed assertion leaves no table behind. The class
 * setup registers the tenant and makes the thread a managed request of it, and teardown ends that
 * thread state. The helper table also names the tables of the other DB tests.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * The DB jobs on MariaDB (route basedata) and PostgreSQL (route pg), with the account's data
 * sources read from the tenant settings in ZooKeeper.
 */
class DBJobsTest {

    @BeforeAll
    static void setUp() throws Exception {
        DBTestEnv.start();
    }

    @AfterAll
    static void tearDown() {
        DBTestEnv.leave();
    }

    /**
     * Prefixes the tenant and lower-cases the result, so each tenant gets its own tables; tenant
     * tabc, route pg and name qu give tabc_pg_qu.
     */
    static String table(String route, String name) {
        return (DBTestEnv.TENANT + '_' + route + '_' + name).toLowerCase();
    }

    @ParameterizedTest
    @ValueSource(strings = { "basedata", "pg" })
    void queryUpdateExecuteBatch(String routeKey) {
        DBRoute route = DBRoute.of(routeKey);
        String t = table(routeKey, "qu");
        // The same DDL, nvarchar and datetime included, is sent to both routes, so the DB layer is
        // expected to accept it on PostgreSQL as well.
        DB.execute(route, "create table " + t + " (fid bigint not null, fname nvarchar(50), fdate datetime)");
        try {
            DB.executeBatch(route, "insert into " + t + " (fid, fname) values (?, ?)",
                    Arrays.asList(new Object[] { 1L, "a" }, new Object[] { 2L, "b" }, new Object[] { 3L, "c" }));
            assertEquals(1, DB.update(route, "update " + t + " set fname = ? where fid = ?", new Object[] { "x", 2L }));
            assertEquals("x", DB.query(route, "select fname from " + t + " where fid = ?", new Object[] { 2L },
                    rs -> rs.next() ? rs.getString(1) : null));
            List<Object> ids = Arrays.asList(1L, 3L);
            // appendIn adds the in-list for ids 1 and 3, so 2 of the 3 rows match.
            long n = DB.query(route, new SqlBuilder().append("select count(*) from " + t + " where").appendIn("fid", ids),
                    rs -> rs.next() ? rs.getLong(1) : -1);
            assertEquals(2, n);
            // Column 1 is fname in this select, so the row getters count from zero; the try closes
            // the DataSet.
            try (DataSet ds = DB.queryDataSet("test", route, "select fid, fname from " + t + " order by fid")) {
                assertEquals("a", ds.next().getString(1));
            }
            assertTrue(DB.exitsTable(route, t));
        } finally {
            DB.execute(route, "drop table " + t);
        }
    }

    /**
     * Returns -1 when the query yields no row.
     */
    static long count(DBRoute route, String t) {
        return DB.query(route, "select count(*) from " + t, rs -> rs.next() ? rs.getLong(1) : -1);
    }

    @ParameterizedTest
    @ValueSource(strings = { "basedata", "pg" })
    void transactions(String routeKey) {
        DBRoute route = DBRoute.of(routeKey);
        String t = table(routeKey, "tx");
        String ins = "insert into " + t + " (fid) values (?)";
        DB.execute(route, "create table " + t + " (fid bigint)");
        try {
            try (TXHandle h = TX.required("commit")) {
                DB.execute(route, ins, new Object[] { 1L });
            }
            try (TXHandle h = TX.required("rollback")) {
                DB.execute(route, ins, new Object[] { 2L });
                try (TXHandle inner = TX.requiresNew("inner")) {
                    DB.execute(route, ins, new Object[] { 3L });
                }
                try (TXHandle none = TX.notSupported("none")) {
                    DB.execute(route, ins, new Object[] { 4L });
                }
                // Marking the outer transaction for rollback must undo only what ran in that
                // transaction itself.
                h.markRollback();
            }
            // 1 was committed; 2 is undone with the outer transaction; 3 ran in its own
            // requiresNew transaction and stays; 4 ran outside any transaction under notSupported
            // and stays.
            assertEquals(Arrays.asList(1L, 3L, 4L), DB.query(route, "select fid from " + t + " order by fid", rs -> {
                List<Long> ids = new java.util.ArrayList<>();
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
                return ids;
            }));
        } finally {
            DB.execute(route, "drop table " + t);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "basedata", "pg" })
    void metadataAndIds(String routeKey) {
        DBRoute route = DBRoute.of(routeKey);
        String t = table(routeKey, "md").toUpperCase(); // made in lower case, also where names are case-sensitive
        DB.execute(route, "create table " + t + " (fid bigint not null primary key, fname varchar(20))");
        DB.execute(route, "create index idx_" + t + " on " + t + " (fname)");
        try {
            DB.execute(route, "insert into " + t + " (fid, fname) values (1, 'a')");
            // Qualifying columns with the upper-case table name must still work on both databases.
            assertEquals("a", DB.query(route, "select " + t + ".fname from " + t + " where " + t + ".fid = 1", rs -> rs.next() ? rs.getString(1) : null));
            // t is upper case, so primary keys and table names are lowered before comparing, while
            // column names are expected in upper case as given.
            assertEquals(Arrays.asList("fid"), lower(DB.getPrimaryKeys(route, t)));
            assertEquals(Arrays.asList("FID", "FNAME"), DB.getColumnNames(route, t));
            assertEquals(2, DB.getFieldInfo(route, t).size());
            assertTrue(DB.getIndexInfo(route, t).stream().anyMatch(i -> i.getIndexName().equalsIgnoreCase("idx_" + t)));
            assertTrue(DB.exitsIndex(route, t, "idx_" + t));
            assertTrue(lower(DB.getTables(route)).contains(t.toLowerCase()));
            // basedata is expected to report MySQL, the type used for its MariaDB database.
            assertEquals(routeKey.equals("pg") ? DBType.PostgreSQL : DBType.MySQL, DB.getDBType(route));
            assertEquals("test", DB.getDatabaseName(route));
            // Each genLongId call must give a new id, and genLongIds gives as many ids as asked
            // for.
            assertNotEquals(DB.genLongId(t), DB.genLongId(t));
            assertEquals(3, DB.genLongIds(t, 3).length);
        } finally {
            DB.execute(route, "drop table " + t);
        }
        // After the drop, exitsTable must report the table gone.
        assertFalse(DB.exitsTable(route, t));
    }

    /**
     * Returns a lower-cased copy and leaves the passed list as it is.
     */
    static List<String> lower(List<String> names) {
        List<String> ret = new java.util.ArrayList<>();
        names.forEach(n -> ret.add(n.toLowerCase()));
        return ret;
    }
}
