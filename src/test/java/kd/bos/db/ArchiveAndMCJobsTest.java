/*
 * Tests archive routing and the management-centre client against the tenant settings kept in
 * ZooKeeper. The class setup adds an archive entry to the tenant's account data and waits until
 * the configuration shows it. The archive test then maps basedata onto the pg route and checks
 * which writes are let through. The config test edits archive config groups in place and removes
 * them afterwards. The last test points the client at a local MC server through system properties
 * and clears them at the end.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.archive.ArchiveConfigProvider;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.MCArchive;
import kd.bos.db.archive.RouteInfo;
import kd.bos.db.archive.WriteArchiveContext;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.exception.KDException;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.util.ConfigurationUtil;
import stub.mc.LocalMCServer;

/**
 * Archive routing (basedata's archive on route pg) and the management-centre client: the tenants
 * over its HTTP API (stand-in server) and its database connections.
 */
class ArchiveAndMCJobsTest {

    @BeforeAll
    static void setUp() throws Exception {
        DBTestEnv.start();
        // Inserts the archiveInfo list just before instancelist in the account JSON, which gives
        // route basedata an archive with key pg.
        String data = DBTestEnv.tenantData("").replace("\"instancelist\"",
                "\"archiveInfo\":[{\"mainKey\":\"basedata\",\"key\":\"pg\",\"name\":\"Arch\",\"desc\":\"2020\"}],\"instancelist\"");
        TestZooKeeper.setCommon("mc.tenant." + DBTestEnv.TENANT + ".data", data);
        // Settings reach the code only after ZooKeeper delivers them, so this waits up to 10 s for
        // the new data before any test runs.
        assertTrue(Await.until(() -> ConfigurationUtil.getString("mc.tenant." + DBTestEnv.TENANT + ".data", "").contains("archiveInfo"), 10_000));
    }

    @AfterAll
    static void tearDown() {
        DBTestEnv.leave();
    }

    @Test
    void archiveRouteSendsTheRouteToItsArchive() {
        List<RouteInfo> routes = MCArchive.get();
        assertEquals("basedata", routes.get(0).getRouteKey());
        // The pg archive entry is expected at index 1 of basedata's archive list.
        assertEquals("pg", routes.get(0).getArchiveInfo().get(1).getKey());
        assertTrue(MCArchive.isArchiveRoute("pg"));

        String t = DBJobsTest.table("pg", "arch");
        DB.execute(DBRoute.of("pg"), "create table " + t + " (fid bigint)");
        // While the mapping is open, basedata statements go to pg, so the type check sees
        // PostgreSQL and the table made on pg can be reached through basedata.
        try (ArchiveRoute ar = ArchiveRoute.mapRoute("basedata", "pg")) {
            assertEquals(DBType.PostgreSQL, DB.getDBType(DBRoute.basedata));
            // A write through the mapped route is refused outside a WriteArchiveContext, so fid 1
            // never lands and only fid 2, written inside one, does.
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> DB.update(DBRoute.basedata, "insert into " + t + " (fid) values (1)"));
            assertTrue(String.valueOf(e.getMessage()).contains("Archived data can not be modified"), e.getMessage());
            try (WriteArchiveContext w = WriteArchiveContext.create("basedata")) {
                DB.update(DBRoute.basedata, "insert into " + t + " (fid) values (2)");
            }
        } finally {
            // Counts and drops before asserting, so the table is dropped even when the count is
            // wrong; with only fid 2 written the count is 1.
            Long n = DB.query(DBRoute.of("pg"), "select count(*) from " + t, rs -> rs.next() ? rs.getLong(1) : -1L);
            DB.execute(DBRoute.of("pg"), "drop table " + t);
            assertEquals(1L, n);
        }
    }

    @Test
    void anEntitysReloadedConfigsReplaceItsWholeGroup() {
        ArchiveConfigProvider provider = ArchiveConfigProvider.get();
        ArchiveConfig bill = ArchiveConfig.table("bill", "t_arcgroup", "t_arcgroup", null, "pg", 1, "fid");
        provider.addConfigs(bill, ArchiveConfig.childrenTable("entry", "t_arcgroup_e", "t_arcgroup_e", "fid", "fid", bill, "fentryid"));
        try {
            // the entry was dropped from the entity
            provider.replaceConfigs("t_arcgroup", ArchiveConfig.table("bill", "t_arcgroup", "t_arcgroup", null, "pg", 1, "fid"));
            assertNull(provider.getConfig("t_arcgroup_e"));
            assertEquals(1, provider.getConfigs("t_arcgroup").size());
        } finally {
            // Removes the group so the provider's shared configs do not reach other tests.
            provider.removeConfigs("t_arcgroup");
        }
    }

    @Test
    void mcApiAndDatabase() throws Exception {
        String tenants = "[{\"tenantnumber\":\"mc1\",\"tenantid\":\"9\",\"tenantname\":\"MC\"}]";
        String accounts = "[{\"datacenterid\":\"a9\",\"datacentername\":\"N\",\"instancelist\":["
                + DBTestEnv.instance("basedata", "2", 3306, "root", "false") + "]}]";
        // Port 0 lets the server take a free port, which getPort gives back for the client's URL.
        try (LocalMCServer mc = new LocalMCServer(0, tenants, accounts)) {
            System.setProperty("mc.server.url", "http://127.0.0.1:" + mc.getPort());
            // With mc.type API, the accounts below are expected to come from the server's tenants
            // and accounts lists: one account whose instance database is test.
            System.setProperty("mc.type", "API");
            List<Account> all = AccountUtils.getAllAccountsOfCurrentEnv();
            assertEquals(1, all.size());
            // getTenantId is expected to give the tenant number mc1, not the tenantid 9.
            assertEquals("mc1", all.get(0).getTenantId());
            assertEquals("test", all.get(0).getDBInstanceList().get(0).getDBInsatnce());
            // A path the server does not serve must come back as a KDException whose message
            // contains no api.
            KDException e = assertThrows(KDException.class, () -> MCApiUtil.getMCAPIInfo("/api/nothing", true, null, null));
            assertTrue(e.getMessage().contains("no api"), e.getMessage());

            Properties p = MCDBUtil.getDBProperties("org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/test");
            p.setProperty("username", "root");
            p.setProperty("password", "");
            // One connection goes through the account's pool and one straight from the properties;
            // the try closes both.
            try (Connection pooled = MCDBUtil.getConnection(all.get(0), p); Connection direct = MCDBUtil.getConnection(p)) {
                assertTrue(pooled.isValid(2) && direct.isValid(2));
            }
            // Removes the data source kept for account a9.
            MCDBUtil.removeDataSouce("a9");
        } finally {
            System.clearProperty("mc.type");
            System.clearProperty("mc.server.url");
        }
    }
}
