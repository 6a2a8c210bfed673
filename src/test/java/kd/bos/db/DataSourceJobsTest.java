/*
 * Tests the account's connection pools, the watch that carries a changed database password into a
 * pool, and read/write splitting on route rw, which has a primary and a read-only copy. Settings
 * are changed by writing the tenant data into ZooKeeper and then waiting until the configuration
 * shows them. A per-tenant MariaDB user is made over a direct root connection, outside the
 * program's pools, and teardown drops that user.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;

/**
 * The account's pools, the password watch and read/write splitting (route rw: a primary and a
 * read-only copy, both MariaDB test).
 */
class DataSourceJobsTest {
    /**
     * Named after the tenant, so each tenant gets its own database user.
     */
    static final String USER = "u_" + DBTestEnv.TENANT;

    @BeforeAll
    static void setUp() throws Exception {
        DBTestEnv.start();
    }

    @AfterAll
    static void tearDown() throws Exception {
        DBTestEnv.leave();
        root("DROP USER IF EXISTS '" + USER + "'@'%'");
    }

    /**
     * Opens its own JDBC connection as root for each statement and closes it, bypassing the
     * program's pools.
     */
    static void root(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test?user=root");
             Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    /**
     * Runs select 1 on the route; 0 means no row came back.
     */
    static int one(String route) {
        return DB.query(DBRoute.of(route), "select 1", rs -> rs.next() ? rs.getInt(1) : 0);
    }

    static boolean readOnlyConnection(String route, boolean forRead) throws Exception {
        // Asks TX for the connection it would hand out for a read or a write and reports whether
        // its config is the read-only copy; the try closes it.
        try (DelegateConnection con = (DelegateConnection) TX.__getConnection(route, forRead)) {
            return con.getDBConfig().isReadOnly();
        }
    }

    @Test
    void poolOfAccountRoute() {
        DataSourceInfo ds = DataSourceFactory.getDataSource(DBTestEnv.TENANT, "basedata", DBTestEnv.ACCOUNT, false);
        // The pool's URL is in the jdbc:ksql: form, which genURL also builds with the driver class
        // and dbtype inside.
        assertTrue(ds.getDBConfig().getUrl().startsWith("jdbc:ksql:"));
        // gs speaks PostgreSQL, gs100 is Gauss 100 (Zenith)
        assertTrue(DataSourceURLs.genURL(DBType.GS, "h", 1, "d").startsWith("jdbc:ksql:org.postgresql.Driver:dbtype=gs:"));
        assertTrue(DataSourceURLs.genURL(DBType.GS100, "h", 1, "d").startsWith("jdbc:ksql:com.huawei.gauss.jdbc.ZenithDriver:dbtype=gs100:"));
        assertEquals(1, one("basedata"));
        // dumpStatus is expected to list the pool under tenant#account#route.
        assertTrue(DataSourceFactory.dumpStatus(false).contains(DBTestEnv.TENANT + '#' + DBTestEnv.ACCOUNT + "#basedata"));
    }

    @Test
    void aRouteWhosePoolFailsGivesBackThePoolsItTook() {
        DataSourceInfo base = DataSourceFactory.getDataSource(DBTestEnv.TENANT, "basedata", DBTestEnv.ACCOUNT, false);
        // Takes the sharingCount part of the pool's text so it can be compared once the failed
        // route is gone; text without sharingCount is compared whole.
        String sharing = base.toString().replaceAll(".*(sharingCount=\\d+).*", "$1");
        Properties bad = new Properties();
        // A non-numeric maxActive makes the second config's pool fail after the first config has
        // already shared basedata's pool.
        bad.setProperty("maxActive", "many");
        // the first config shares basedata's pool, the second cannot get one
        DBConfig.__replaceDataCenter(Arrays.asList(
                DBConfig.of(DBTestEnv.TENANT, DBTestEnv.ACCOUNT, "badpool", DBType.MySQL, "127.0.0.1", 3306, "test", "root", "", null, 1, false),
                DBConfig.of(DBTestEnv.TENANT, DBTestEnv.ACCOUNT, "badpool", DBType.MySQL, "127.0.0.1", 3306, "test", USER, "", bad, 1, true)));
        assertThrows(RuntimeException.class, () -> one("badpool"));
        // The failed route must have given its share back, leaving basedata's sharing count as it
        // was.
        assertEquals(sharing, base.toString().replaceAll(".*(sharingCount=\\d+).*", "$1"));
    }

    @Test
    void readWriteSplitting() throws Exception {
        // rw appears twice in the account's instance list, once read-only, which gives two
        // configs.
        assertEquals(2, DataSourceFactory.getDBConfigs(DBTestEnv.TENANT, "rw", DBTestEnv.ACCOUNT).size());
        // Outside a thread read context reads use the primary; inside one, reads go to the copy
        // while writes still use the primary.
        assertFalse(readOnlyConnection("rw", true));
        try (ThreadReadWriteContext c = DB.beginThreadRead()) {
            assertTrue(readOnlyConnection("rw", true));
            assertFalse(readOnlyConnection("rw", false));
            assertEquals(1, one("rw"));
        }
        String t = DBJobsTest.table("rw", "split");
        DB.execute(DBRoute.of("rw"), "create table " + t + " (fid bigint)");
        try (ThreadReadWriteContext c = DB.beginThreadAutoReadWrite(); TXHandle h = TX.required()) {
            // In auto read/write mode inside a transaction, a table may be read from the copy
            // until the transaction writes to it; after the insert it must not be.
            assertTrue(TX.__canQueryOnReadOnlyDB(DBTestEnv.TENANT, "rw", DBTestEnv.ACCOUNT, t));
            DB.execute(DBRoute.of("rw"), "insert into " + t + " values (1)");
            assertFalse(TX.__canQueryOnReadOnlyDB(DBTestEnv.TENANT, "rw", DBTestEnv.ACCOUNT, t));
        } finally {
            DB.execute(DBRoute.of("rw"), "drop table " + t);
        }
    }

    @Test
    void passwordChangeReachesThePool() throws Exception {
        // Creates the user with password p1, writes a pwd route that logs in with it into the
        // settings, and waits until the route shows up.
        root("CREATE USER '" + USER + "'@'%' IDENTIFIED BY 'p1'");
        root("GRANT ALL ON test.* TO '" + USER + "'@'%'");
        String data = "mc.tenant." + DBTestEnv.TENANT + ".data";
        TestZooKeeper.setCommon(data, tenantData("p1"));
        assertTrue(Await.until(() -> kd.bos.util.ConfigurationUtil.getString(data, "").contains("\"pwd\""), 10_000));
        assertEquals(1, one("pwd"));
        Thread.sleep(11_000);
        // Changes the password in the database first and in the settings second; the pool must
        // then pick up p2 and still answer.
        root("ALTER USER '" + USER + "'@'%' IDENTIFIED BY 'p2'");
        TestZooKeeper.setCommon(data, tenantData("p2"));
        assertTrue(Await.until(() -> "p2".equals(DataSourceFactory.getDBConfig(DBTestEnv.TENANT, "pwd", DBTestEnv.ACCOUNT).getPassword()), 10_000));
        assertEquals(1, one("pwd"));
    }

    /**
     * Tenant data with an extra route pwd that logs in as USER with the given password.
     */
    static String tenantData(String pwd) {
        String pwdRoute = DBTestEnv.instance("pwd", "2", 3306, USER, "false").replace("\"dbpassword\":\"\"", "\"dbpassword\":\"" + pwd + "\"");
        return DBTestEnv.tenantData("," + pwdRoute);
    }
}
