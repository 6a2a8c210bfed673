/*
 * Integration tests of ORM exists and full-text filters on the basedata and pg routes, and of the
 * data sync capture of a bill's insert and update. Each test builds fresh bill, entry and customer
 * tables through ORMJobsTest.Tables and drops them when its try block ends. setUp points two
 * Elasticsearch server properties at the test Elasticsearch host, with index names carrying the
 * per-run REGION, and tearDown clears them. The data sync tests write config rows keyed by a
 * nanoTime id and clear DataSyncConfigCache so those rows are read. In finally they delete the
 * rows and clear the cache again, so later tests find no config for the entity.
 */
package kd.bos.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestEnv;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.PropertyValue;
import kd.bos.orm.datasync.InsertDataSyncValue;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.UpdateDataSyncValue;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.testsupport.TestElasticsearch;

/**
 * Exists (non-empty, and with a filter on the referenced object) and full-text (ftlike) filters and
 * a full-text filter answered by Elasticsearch (the entity's data sync config) on MariaDB and
 * PostgreSQL, and the capture of the batch insert and update of an entity with a data sync config
 * (dts.account.enable) on MariaDB.
 */
public class ORMFilterSyncTest {

    /**
     * nanoTime in base 36 keeps the suffix short, and it gives each run its own region and index
     * names.
     */
    private static final String REGION = "ormft" + Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void setUp() throws Exception {
        DBTestEnv.start();
        // read once, when the first full-text filter loads QFullTextQuery: full-text search on (its
        // own index holds no entity); the entity's data sync config names its region
        String[] host = TestElasticsearch.httpHost().split(":");
        // The server setting is newline-separated key=value text; host[0] and host[1] are the two
        // halves of the "host:port" text, and "index=" is left open so each property below appends
        // its own index name.
        String es = "ip=" + host[0] + "\nhttpport=" + host[1] + "\nshardsnumber=1\nreplicasnumber=0\nindex=";
        // The quicksearch index gets REGION + "qs", so it never shares an index with the region's
        // own index REGION.
        System.setProperty("elasticsearch.server.quicksearch", es + REGION + "qs");
        // The property is keyed by REGION, the region passed to getFullTextUpdater and written
        // into the config row in fullTextFilterThroughElasticsearch.
        System.setProperty("elasticsearch.server." + REGION, es + REGION);
    }

    /** The data sync config tables (DataSyncConfigCacheTest makes them too). */
    public static void createSyncConfigTables() {
        // IF NOT EXISTS lets several tests call this in one run; the column order matters because
        // the inserts below use VALUES without a column list.
        String[] ddl = { "CREATE TABLE IF NOT EXISTS t_dts_datasyncconfig (FID BIGINT, FENTITYNUMBER VARCHAR(80), FENTITYFIELDS VARCHAR(200),"
                + " FDESTINATIONTYPE VARCHAR(30), FREGION VARCHAR(100), FMAPPINGRULE VARCHAR(100), FSTATUS VARCHAR(20),"
                + " FTABLES VARCHAR(200), FBUSINESSTYPE VARCHAR(30), FENABLE CHAR(1))",
                "CREATE TABLE IF NOT EXISTS T_DTS_TABLE_CONFIG (FID BIGINT, FENTITYNUMBER VARCHAR(80))",
                "CREATE TABLE IF NOT EXISTS T_DTS_TABLE_CONFIG_ENTRY (FID BIGINT, FENTRYID BIGINT, FSEQ INT, FRELATIONTABLE VARCHAR(80),"
                        + " FRELATIONFIELD VARCHAR(80), FCONFIGTYPE CHAR(1))" };
        for (String sql : ddl) {
            DB.execute(DBRoute.basedata, sql);
        }
    }

    @AfterAll
    static void tearDown() {
        // Clearing both properties keeps this class's Elasticsearch setup from reaching test
        // classes that run later in the same JVM.
        System.clearProperty("elasticsearch.server.quicksearch");
        System.clearProperty("elasticsearch.server." + REGION);
        DBTestEnv.leave();
    }

    @ParameterizedTest
    @ValueSource(strings = { "basedata", "pg" })
    void existsAndFullTextFilters(String route) {
        try (ORMJobsTest.Tables t = new ORMJobsTest.Tables(route, route)) {
            ORM orm = ORM.create();
            // One customer C1 and one bill B1 with a single entry row (qty 4), so each count below
            // is either 0 or 1.
            t.saveBill(orm, 4);
            assertEquals(1, orm.count("orm", t.bill, new QFilter[] { QFilter.exists("customer_id") }));
            assertEquals(0, orm.count("orm", t.bill, new QFilter[] { QFilter.notExists("customer_id") }));
            // exists with a filter on the referenced customer
            assertEquals(1, orm.query(t.bill, "number", new QFilter[] { QFilter.exists("customer", new QFilter("name", "=", "C1")) }).size());
            // No customer is named C2, so exists finds nothing and notExists on the next line
            // finds the one bill.
            assertEquals(0, orm.count("orm", t.bill, new QFilter[] { QFilter.exists("customer", new QFilter("name", "=", "C2")) }));
            assertEquals(1, orm.count("orm", t.bill, new QFilter[] { QFilter.notExists("customer", new QFilter("name", "=", "C2")) }));
            // without a data sync config of the entity, ftlike is a like on each property
            assertEquals(1, orm.count("orm", t.bill, new QFilter[] { QMatches.ftlike(new String[] { "x", "B" }, "number") }));
            // The single value "B Z" finds no bill, although "B" alone found B1 above.
            assertEquals(0, orm.count("orm", t.bill, new QFilter[] { QMatches.ftlikeMultiValue(new String[] { "B Z" }, "number") }));
        }
    }

    @Test
    void batchWritesAreCapturedForDataSync() {
        // Creates the tables if this test runs before any other creator.
        createSyncConfigTables();
        List<Map<String, Object>> got = new ArrayList<>();
        Consumer<Map<String, Object>> consumer = got::add;
        try (ORMJobsTest.Tables t = new ORMJobsTest.Tables("basedata", "basedata")) {
            // The same nanoTime id is the FID in all three config tables, so finally deletes
            // exactly these rows.
            long id = System.nanoTime();
            // Values in column order: entity t.bill, fields 'number', destination 'fulltext',
            // region 'r', mapping rule 'm', status 'working', tables '', business type 'biz',
            // enable '1'.
            DB.execute(DBRoute.basedata, "INSERT INTO t_dts_datasyncconfig VALUES (?, ?, 'number', 'fulltext', 'r', 'm', 'working', '', 'biz', '1')",
                    new Object[] { id, t.bill });
            DB.execute(DBRoute.basedata, "INSERT INTO T_DTS_TABLE_CONFIG VALUES (?, ?)", new Object[] { id, t.bill });
            // Config type '1' marks the bill's own table with relation field 'fid', as '1' does
            // for t_bd_sync in DataSyncConfigCacheTest, where '0' marks a relation table.
            DB.execute(DBRoute.basedata, "INSERT INTO T_DTS_TABLE_CONFIG_ENTRY VALUES (?, ?, 1, ?, 'fid', '1')", new Object[] { id, id, t.bill });
            // Drops any cached configs so the next lookup reads the rows just inserted.
            DataSyncConfigCache.get().removeCache();
            System.setProperty("dts.account.enable", "true");
            // The consumer is registered only after the config and the property are in place, so
            // it sees just the writes of this try block.
            DataSyncAgent.get().addConsumer(consumer);
            try {
                ORM orm = ORM.create();
                // saveBill saves the customer first, but only the bill's entity has a config.
                Object pk = t.saveBill(orm, 1);
                DynamicObject b = orm.getById(t.bill, pk);
                b.set("number", "B2");
                orm.save(b);
            } finally {
                // The cleanup undoes the setup, so no later test captures writes or finds this
                // config.
                DataSyncAgent.get().removeConsumer(consumer);
                System.clearProperty("dts.account.enable");
                DB.execute(DBRoute.basedata, "DELETE FROM t_dts_datasyncconfig WHERE FID = ?", new Object[] { id });
                DB.execute(DBRoute.basedata, "DELETE FROM T_DTS_TABLE_CONFIG WHERE FID = ?", new Object[] { id });
                DB.execute(DBRoute.basedata, "DELETE FROM T_DTS_TABLE_CONFIG_ENTRY WHERE FID = ?", new Object[] { id });
                DataSyncConfigCache.get().removeCache();
            }
            // Two captures, the bill's insert and then its update; the customer's save, which has
            // no config, adds none.
            assertEquals(2, got.size());
            assertEquals(OperationType.INSERT, got.get(0).get("operation"));
            // The entity number is the table name, because Tables names each type after its table.
            assertEquals(t.bill, ((InsertDataSyncValue) got.get(0).get("datasyncvalue")).getEntityNumber());
            assertEquals(OperationType.UPDATE, got.get(1).get("operation"));
            assertTrue(got.get(1).get("datasyncvalue") instanceof UpdateDataSyncValue);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "basedata", "pg" })
    void fullTextFilterThroughElasticsearch(String route) {
        createSyncConfigTables();
        try (ORMJobsTest.Tables t = new ORMJobsTest.Tables(route, route)) {
            ORM orm = ORM.create();
            // The cast holds because the bill's id property is registered with class Long.
            long id = (Long) t.saveBill(orm, 1);
            // the index holds another text than the row: only a match in Elasticsearch finds it
            FullTextUpdater updater = FullTextFactory.getFullTextUpdater(REGION);
            // number is registered as a string property of the bill in the index before the
            // document is inserted.
            updater.addProperty(t.bill, new MatchProperty[] { new MatchProperty("number", FTDataType.STRING, null, false) });
            updater.insert(t.bill, id, new PropertyValue[] { new PropertyValue("number", "Alpha Beta", FTDataType.STRING, null, false) });
            // The config row names REGION, so the entity's full-text filter goes to the server set
            // up in setUp; no table config rows are needed for this query.
            DB.execute(DBRoute.basedata, "INSERT INTO t_dts_datasyncconfig VALUES (?, ?, 'number', 'fulltext', ?, '', 'working', '', 'biz', '1')",
                    new Object[] { id, t.bill, REGION });
            DataSyncConfigCache.get().removeCache();
            try {
                // This call must follow removeCache and come before the counts, so the counts see
                // the config just inserted.
                DataSyncConfigCache.get().getFieldsByEntityName(t.bill); // loads the configs (the working rules are read as loaded)
                // "Beta" is only in the index, so this 1 can come only from Elasticsearch, with
                // the id it returns matched to the bill row.
                assertEquals(1, orm.count("orm", t.bill, new QFilter[] { QMatches.ftlike(new String[] { "Beta" }, "number") }));
                // "B1" is in the row but not in the index; 0 shows the column itself was not
                // searched with like.
                assertEquals(0, orm.count("orm", t.bill, new QFilter[] { QMatches.ftlike(new String[] { "B1" }, "number") }));
            } finally {
                // Removing the row and clearing the cache leaves no full-text config behind for
                // later tests.
                DB.execute(DBRoute.basedata, "DELETE FROM t_dts_datasyncconfig WHERE FID = ?", new Object[] { id });
                DataSyncConfigCache.get().removeCache();
            }
        }
    }
}
