/*
 * Reads data sync configs back from MariaDB through DataSyncConfigCache. start drops the three
 * config tables, recreates them through ORMFilterSyncTest.createSyncConfigTables and fills them
 * with four config rows and a table config of bd_sync with two entries. configsAreLookedUp then
 * checks the rules by entity and by table, the relation table lookups, which configs are left out,
 * and the full-text query built for the working config through DtsQueryFactory.
 */
package kd.bos.orm.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestEnv;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.fulltext.impl.FullTextQueryImpl;
import kd.bos.orm.ORMFilterSyncTest;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.query.DtsQueryFactory;
import kd.bos.testsupport.TestElasticsearch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Data sync configs read from the database (MariaDB, route basedata): rules by entity and by
 * table, relation tables, disabled business types; the full-text query of a working config.
 */
class DataSyncConfigCacheTest {
    /**
     * A per-run region name, so this class's Elasticsearch server setting does not meet another
     * run's.
     */
    private static final String REGION = "dsq" + Long.toString(System.nanoTime(), 36);

    /**
     * Tables in the letter case the code names them (MariaDB here tells them apart).
     */
    @BeforeAll
    static void start() throws Exception {
        DBTestEnv.start();
        String[] host = TestElasticsearch.httpHost().split(":");
        // The server setting of REGION has no index entry, unlike the settings in
        // ORMFilterSyncTest.
        System.setProperty("elasticsearch.server." + REGION, "ip=" + host[0] + "\nhttpport=" + host[1]
                + "\nshardsnumber=1\nreplicasnumber=0");
        // With this set to false the config of business type 'offbiz' (bd_off) is not loaded, as
        // configsAreLookedUp checks.
        System.setProperty("dts.offbiz.enable", "false");
        for (String table : new String[] { "t_dts_datasyncconfig", "T_DTS_TABLE_CONFIG", "T_DTS_TABLE_CONFIG_ENTRY" }) {
            // Dropping first removes rows left by other tests, such as ORMFilterSyncTest, before
            // the tables are recreated.
            DB.execute(DBRoute.basedata, "DROP TABLE IF EXISTS " + table);
        }
        ORMFilterSyncTest.createSyncConfigTables();
        String ins = "INSERT INTO t_dts_datasyncconfig VALUES (?, ?, ?, ?, ?, 'm', ?, '', ?, ?)";
        // The region is stored with spaces and a trailing comma, yet getRegion returns REGION, so
        // neither reaches the rule.
        DB.execute(DBRoute.basedata, ins, new Object[] { 1, "bd_sync", "name,number", "fulltext", " " + REGION + " , ", "working", "biz", "1" });
        // A second bd_sync config with status 'suspend': it counts among all configs but not among
        // the working ones.
        DB.execute(DBRoute.basedata, ins, new Object[] { 2, "bd_sync", "", "businessdb", "", "suspend", "biz", "1" });
        DB.execute(DBRoute.basedata, ins, new Object[] { 3, "bd_off", "name", "fulltext", REGION, "working", "offbiz", "1" });
        // FENABLE '0', so this config is not loaded.
        DB.execute(DBRoute.basedata, ins, new Object[] { 4, "bd_unused", "name", "fulltext", REGION, "working", "biz", "0" });
        DB.execute(DBRoute.basedata, "INSERT INTO T_DTS_TABLE_CONFIG VALUES (10, 'bd_sync')");
        String entry = "INSERT INTO T_DTS_TABLE_CONFIG_ENTRY VALUES (10, ?, ?, ?, ?, ?)";
        // Config type '1' marks t_bd_sync as the entity's own table; '0' below marks a relation
        // table.
        DB.execute(DBRoute.basedata, entry, new Object[] { 11, 1, "t_bd_sync", "fid", "1" });
        // a relation table configured in upper case is found by any case
        DB.execute(DBRoute.basedata, entry, new Object[] { 12, 2, "T_BD_SYNC_REL", "fmasterid", "0" });
    }

    @Test
    void configsAreLookedUp() {
        DataSyncConfigCache cache = DataSyncConfigCache.get();
        DestinationTransRule[] all = cache.getEntitySyncDestinationType("bd_sync");
        // Both bd_sync configs are returned, with config 1 first.
        assertEquals(2, all.length);
        assertEquals(REGION, all[0].getRegion());
        DestinationTransRule[] working = cache.getWorkingDestinationType("bd_sync");
        assertEquals(1, working.length);
        assertEquals(DestinationType.FULLTEXT, working[0].getType());
        // The entity name is matched without regard to case, and the table names below are too.
        assertEquals("name,number", cache.getFieldsByEntityName("BD_SYNC"));
        assertEquals("bd_sync", cache.getEntityNumberByTableName("T_BD_SYNC"));
        assertTrue(cache.isContainBDSyncRule("t_bd_sync_rel"));
        assertTrue(cache.isRelationtable("t_bd_sync_rel"));
        assertFalse(cache.isRelationtable("t_bd_sync"));
        assertEquals("fmasterid", cache.getRelationField("bd_sync", "T_BD_SYNC_REL"));
        // a disabled business type and a disabled config are not loaded
        assertEquals(0, cache.getEntitySyncDestinationType("bd_off").length);
        assertEquals(0, cache.getEntitySyncDestinationType("bd_unused").length);
        assertNull(cache.getTransRuleByTableName("t_nosuch"));

        // Built from the working full-text config of bd_sync; a second call returns the same
        // instance, and bd_off, which has no loaded config, gets null.
        FullTextQuery query = DtsQueryFactory.getFullTextQuery("bd_sync");
        assertTrue(query instanceof FullTextQueryImpl);
        assertSame(query, DtsQueryFactory.getFullTextQuery("bd_sync"));
        assertNull(DtsQueryFactory.getFullTextQuery("bd_off"));
    }
}
