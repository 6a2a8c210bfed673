/*
 * Checks DTS status reporting and the Elasticsearch batch storage. start points the dtsmonitor
 * server at the test Elasticsearch. The first test expects the factory to give the ES reporter,
 * writes four reports for a per-run entity and reads them back through DtsStatusQuery's counts,
 * exception list and per-account totals. The second switches the report type property to db and
 * then empty. The third upserts and deletes through ESBatchStorage and checks that a failing item
 * is reported.
 */
package kd.bos.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestEnv;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.log.DateUtil;
import kd.bos.dts.log.DtsStatusQuery;
import kd.bos.dts.log.DtsStatusReporter;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.log.DtsStatusType;
import kd.bos.dts.log.StoreageHelper;
import kd.bos.dts.log.query.PageInfo;
import kd.bos.dts.log.query.SyncStatistics;
import kd.bos.dts.log.reporter.DtsStatusESReporter;
import kd.bos.dts.log.reporter.DtsStatusReporterEmpty;
import kd.bos.dts.storage.es.ESBatchStorage;
import kd.bos.dts.storage.es.ESQuery;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestElasticsearch;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DTS status: the ES reporter and the query over the monitor index, the DB and empty reporters,
 * the bulk upsert/delete storage.
 */
class DtsStatusTest {
    /**
     * A per-run entity name, so reports from earlier runs are not counted.
     */
    private static final String ENTITY = "ent" + Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void start() throws Exception {
        DBTestEnv.start();
        String[] host = TestElasticsearch.httpHost().split(":");
        System.setProperty("elasticsearch.server.dtsmonitor", "ip=" + host[0] + "\nhttpport=" + host[1]);
    }

    /**
     * Each call builds a new biz/r1/fulltext rule, and DestinationRuleConfig.get pairs it with
     * ENTITY.
     */
    private static DestinationRuleConfig config() {
        DestinationTransRule rule = new DestinationTransRule();
        rule.setBusinessType("biz");
        rule.setRegion("r1");
        rule.setType(DestinationType.FULLTEXT);
        return DestinationRuleConfig.get(ENTITY, rule);
    }

    @Test
    void esReportsAreQueried() throws Exception {
        DtsStatusReporter reporter = DtsStatusReporterFactory.get();
        assertTrue(reporter instanceof DtsStatusESReporter);
        // Two synced reports (3 inserts and 2 updates), one send of 5 inserts and one exception on
        // a delete.
        reporter.realtimeReport(1, config(), "insert", 3, DtsStatusType.DATA_SYNCED, 20);
        reporter.realtimeReport(2, config(), "update", 2, DtsStatusType.DATA_SYNCED, 40);
        reporter.realtimeReport(3, config(), "insert", 5, DtsStatusType.DATA_SEND, 0);
        reporter.realtimeExceptionReport(new IllegalStateException("boom"), 4, config(), "delete", 1,
                DtsStatusType.DATA_SYNCED_EXCEPTION, 0);
        DtsStatusQuery query = DtsStatusQuery.get();
        // Until the index is ready the query may throw; that counts as not yet, for up to 30 s,
        // until all four entries are there.
        assertTrue(Await.until(() -> {
            try {
                return query.querySyncLog(ENTITY, "biz").size() == 4;
            } catch (RuntimeException shardsNotStartedYet) {
                return false;
            }
        }, 30000));

        SyncStatistics counts = query.queryCounts(new int[] { 600 }, config()).get(0);
        assertEquals(3, counts.getInsert());
        assertEquals(2, counts.getUpdate());
        assertEquals(5, counts.getSendedTotal());
        assertEquals(20.0, counts.getAvgDelay());
        assertEquals("5", query.queryLastStatusInfo(config()).get("dts_count"));

        // A window from 24 hours before now to 24 hours after covers the reports just made.
        Date from = DateUtil.addHours(new Date(), -24), to = DateUtil.addHours(new Date(), 24);
        PageInfo<Map<String, String>> page = query.queryStatusExceptionList(DBTestEnv.ACCOUNT, ENTITY, "biz", from, to, 0, 10);
        assertEquals(1, page.getTotal());
        assertTrue(page.getList().get(0).get("dts_exception").contains("boom"));
        Map<String, String> byAccount = query.queryCountsGroupByAccount(DBTestEnv.ACCOUNT, from, to).get(0);
        assertEquals("5", byAccount.get("sendedTotal"));
        assertTrue(query.getConfigStatusList().stream().anyMatch(m -> ENTITY.equals(m.get("entity_number"))));
        // The last sync date is formatted as date and time down to seconds.
        assertTrue(query.queryLastSyncStatusInfo(ENTITY, "biz", "r1", "fulltext").getSyncDate()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    void dbAndEmptyReporters() {
        // Recreates T_DTS_LOG; FTITLE holds up to 100 characters and FSYNCLOG up to 500.
        DB.execute(DBRoute.basedata, "DROP TABLE IF EXISTS T_DTS_LOG");
        DB.execute(DBRoute.basedata, "CREATE TABLE T_DTS_LOG (FID BIGINT, FSYNCOBJECT VARCHAR(200), FTITLE VARCHAR(100),"
                + " FSYNCLOG VARCHAR(500), FLOGTIME DATETIME)");
        try {
            // The property picks the reporter; finally clears it, so later lookups get the default
            // again.
            System.setProperty(DtsStatusReporterFactory.reportType, "db");
            DtsStatusReporter reporter = DtsStatusReporterFactory.get();
            // A send and a synced report with equal counts, then an init-count report with a
            // 120-character title and a 600-character detail.
            reporter.realtimeReport(1, config(), "insert", 3, DtsStatusType.DATA_SEND, 20);
            reporter.realtimeReport(1, config(), "insert", 3, DtsStatusType.DATA_SYNCED, 20);
            reporter.confInitCountReport(config(), String.join("", Collections.nCopies(120, "t")), DtsStatusType.CONFIG_DOINIT_COUNT, 9,
                    String.join("", Collections.nCopies(600, "d")));
            // Each row becomes the title length, a colon, then the log text.
            List<String> rows = DB.query(DBRoute.basedata, "SELECT FTITLE, FSYNCLOG FROM T_DTS_LOG ORDER BY FLOGTIME, FID", rs -> {
                List<String> l = new ArrayList<>();
                while (rs.next()) {
                    l.add(rs.getString(1).length() + ":" + rs.getString(2));
                }
                return l;
            });
            // Three reports leave two rows, so one of the first two writes no row.
            assertEquals(2, rows.size());
            assertTrue(rows.contains("6:count: 3 [delay 20ms]"));
            // The long title is stored as 99 characters and the detail as 490, so "99:" plus the
            // log makes 3 + 490.
            assertTrue(rows.stream().anyMatch(r -> r.startsWith("99:") && r.length() == 3 + 490));
            System.setProperty(DtsStatusReporterFactory.reportType, "empty");
            assertTrue(DtsStatusReporterFactory.get() instanceof DtsStatusReporterEmpty);
        } finally {
            System.clearProperty(DtsStatusReporterFactory.reportType);
        }
    }

    @Test
    void batchStorageUpsertsDeletesAndReportsFailures() {
        // A fresh index per run keeps the counts below at exactly what this test writes.
        String index = "dtsbatch" + Long.toString(System.nanoTime(), 36);
        ESQuery esQuery = ESQuery.create(StoreageHelper.getRestClient(), index, "doc");
        try (ESBatchStorage storage = ESBatchStorage.create(StoreageHelper.getRestClient())) {
            // Id 1 is upserted twice in one batch, so the index ends with 2 documents and id 1
            // holds n=3.
            storage.addUpsertBatch("doc", index, "1", Collections.singletonMap("n", 1));
            storage.addUpsertBatch("doc", index, "2", Collections.singletonMap("n", 2));
            storage.addUpsertBatch("doc", index, "1", Collections.singletonMap("n", 3));
            // executeBatch returns null when no item failed.
            assertNull(storage.executeBatch(null));
            assertEquals(2, esQuery.queryCount(null));
            // Field values come back as strings.
            assertEquals(List.of(Map.of("n", "3")), esQuery.searchCondition(new String[] { "n" }, "n > 2", 0, 10));
            storage.addDeleteBatch("doc", index, "2");
            // A non-numeric n in the now numeric field makes item 3 fail; its id is added to the
            // given list and a failure response is returned.
            storage.addUpsertBatch("doc", index, "3", Collections.singletonMap("n", "not a number"));
            List<Object> failed = new ArrayList<>();
            BulkItemResponse failure = storage.executeBatch(failed);
            assertNotNull(failure);
            assertEquals(List.of("3"), failed);
            // After deleting 2 and the failed 3, only id 1 is left.
            assertEquals(1, esQuery.queryCount(""));
        }
    }
}
