/*
 * Checks governance storage against a test Elasticsearch and a local MariaDB: API calls, topology
 * edges, metrics and trace spans are reported, then read back through the Elasticsearch Storage's
 * aggregation and trace queries, and API metadata saved through ApiMetadataManager is counted in
 * the monitor table. SIG, unique per run, goes into every signature, service name, API name and
 * the database name, so records from other runs are not counted. Reads of reported data poll with
 * Await.until, and the metadata test waits out the saver's schedule.
 */
package kd.bos.government;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.govern.GovernTag;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.government.metadata.api.ApiMetadataManager;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.instance.Instance;
import kd.bos.metric.reporter.elasticsearch.MetricsPoJo;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestElasticsearch;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.apicall.APIMetaData;
import kd.bos.trace.reporter.topology.TopologyServiceData;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.zk.ZKFactory;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.apache.http.HttpHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Governance storage: the registered ES reporter writes API calls and topology edges to the day's
 * indices and ElasticsearchStorage aggregates them; ApiMetadataManager saves API metadata into
 * t_monitor_api_metadata of the monitor database (MariaDB, its tables made at the config's first use) in a batch.
 */
class GovernmentTest {
    /**
     * A base-36 nanoTime suffix that every reported name and the test database carry.
     */
    private static final String SIG = "sig" + Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void start() throws Exception {
        TestZooKeeper.start();
        // Where the ES reporter and the storage find Elasticsearch.
        System.setProperty("monitor.es.url", "http://" + TestElasticsearch.httpHost());
        // Reports are stored during the reporting call, not handed off.
        System.setProperty("apm.gov.invoke.report.storage.async", "false");
    }

    /**
     * One call record for SIG lasting the given microseconds; its collection time is now, inside
     * the window the queries use.
     */
    private static APICallData call(long micros) {
        Map<String, String> tags = new HashMap<>();
        tags.put(GovernTag.APICall.SERVICE_NAME, "svc");
        tags.put(GovernTag.APICall.SIGNATURE, SIG);
        tags.put(GovernTag.APICall.APP_ID, "app1");
        tags.put(GovernTag.APICall.TYPE, "kd");
        tags.put("APICall.collectionTime", String.valueOf(System.currentTimeMillis()));
        return new APICallData(tags, micros);
    }

    @Test
    void apiCallsGoToTheDailyIndexAndAreAggregated() throws Exception {
        StorageReporterService service = new StorageReporterService();
        service.start();
        assertTrue(service.isStarted());
        TopologyServiceData edge = new TopologyServiceData();
        edge.setSrcService("src" + SIG);
        edge.setDestService("dest" + SIG);
        edge.setTimestamp(System.currentTimeMillis());
        edge.setDurationMicros(100L);
        // Two calls and one edge go through the register in one batch, and a third call goes
        // straight through an ESReporter, so the stats expect three calls.
        StorageReporterRegister.esReporter(call(1500), call(4500), edge);
        new ESReporter().reporter(call(3000));
        // metrics reported in a batch go to the day's index too, where queryMetrics looks
        StorageReporterRegister.esReporter(new MetricsPoJo("jvm", System.currentTimeMillis(), new HashMap<>()));

        // Index names end with today's local date as yyyy-MM-dd; both the API-call and the metric
        // index must exist for today.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        try (RestHighLevelClient client = new RestHighLevelClient(RestClient.builder(HttpHost.create(TestElasticsearch.httpHost())))) {
            assertTrue(client.indices().exists(new GetIndexRequest(Constant.API_CALL_DATA + day), RequestOptions.DEFAULT));
            assertTrue(client.indices().exists(new GetIndexRequest(Constant.METRIC_INDEX_PRE + day), RequestOptions.DEFAULT));
        }
        Storage storage = StorageFactory.getStorage(StorageType.ELASTICSEARCH);
        // One minute each side of now covers everything reported above.
        Date from = new Date(System.currentTimeMillis() - 60000);
        Date to = new Date(System.currentTimeMillis() + 60000);
        // Polls up to 20 seconds until SIG's count is the Long 3.
        assertTrue(Await.until(() -> storage.apiCallStats(from, to, SIG, null).containsKey(SIG)
                && Long.valueOf(3).equals(storage.apiCallStats(from, to, SIG, null).get(SIG).get("count")), 20000));
        Map<String, Object> stats = storage.apiCallStats(from, to, SIG, null).get(SIG);
        // 3.0 is 3000 µs in milliseconds, which is both the mean and the middle value of 1500,
        // 4500 and 3000 µs.
        assertEquals(3.0, (Double) stats.get("time"), 1e-9);
        assertEquals("app1", stats.get("appId"));
        // One detail entry per reported call.
        List<Map<String, Object>> detail = storage.apiCallDetail(from, to, SIG);
        assertEquals(3, detail.size());
        // With an empty filter the test's source node must appear within 20 seconds.
        assertTrue(Await.until(() -> storage.queryTopology(from, to, "").stream()
                .anyMatch(m -> m.get("name").equals("src" + SIG)), 20000));
        Map<String, Object> node = storage.queryTopology(from, to, "").stream()
                .filter(m -> m.get("name").equals("src" + SIG)).findFirst().get();
        // The callees sit under children; the one edge makes dest the first.
        Map<?, ?> callee = (Map<?, ?>) ((List<?>) node.get("children")).get(0);
        assertEquals("dest" + SIG, callee.get("name"));
        // cost is the edge's 100 µs duration, read back as a Double.
        assertEquals(100.0, (Double) callee.get("cost"), 1e-9);
        // An unknown signature gives an empty map, not an error.
        assertTrue(storage.apiCallStats(from, to, "nosuch" + SIG, null).isEmpty());
        service.stop();
    }

    @Test
    void reportedSpansAreFoundByTheTraceQuery() throws Exception {
        // Tracing is switched on before the service starts and off again in finally, so other
        // tests run without it.
        System.setProperty("trace.enable", "true");
        System.setProperty("gov.trace.enable", "true");
        StorageReporterService service = new StorageReporterService();
        service.start();
        String traceId;
        // One root span with two jdbc child spans, each held open for 5 ms.
        try (TraceSpan root = Tracer.create("WebRequest", "/trace" + SIG)) {
            // Read inside the root span, while it is the current trace.
            traceId = TraceIdUtil.getCurrentTraceIdString();
            for (String name : new String[] {"query", "update"}) {
                try (TraceSpan child = Tracer.create("jdbc", name)) {
                    Thread.sleep(5);
                }
            }
        }
        Storage storage = StorageFactory.getStorage(StorageType.ELASTICSEARCH);
        Date from = new Date(System.currentTimeMillis() - 60000);
        Date to = new Date(System.currentTimeMillis() + 60000);
        Map<String, String> params = new HashMap<>();
        params.put("traceId", traceId);
        params.put("from", String.valueOf(from.getTime()));
        params.put("to", String.valueOf(to.getTime()));
        try {
            // list holds the raw hits; three means the root and both children were stored.
            assertTrue(Await.until(() -> storage.traceList(from, to, params).get("list") instanceof Object[] hits
                    && hits.length == 3, 45000));
            Map<String, Object> traces = storage.traceList(from, to, params);
            Map<?, ?> listed = (Map<?, ?>) ((List<?>) traces.get("treeList")).get(0);
            // duration is in microseconds and the label shows whole milliseconds: 12345 µs gives
            // WebRequest[12ms].
            int duration = (int) listed.get("duration");
            assertEquals("WebRequest[" + duration / 1000 + "ms]", listed.get("label"));
            Map<?, ?> tree = (Map<?, ?>) ((List<?>) traces.get("tree")).get(0);
            assertEquals("/trace" + SIG, tree.get("name"));
            assertEquals(2, ((List<?>) tree.get("children")).size());
            // A duration filter one millisecond above the trace's whole-millisecond length leaves
            // treeList empty: a 12 ms trace is dropped by duration 13.
            params.put("duration", String.valueOf(duration / 1000 + 1));
            assertTrue(((List<?>) storage.traceList(from, to, params).get("treeList")).isEmpty());
        } finally {
            System.clearProperty("trace.enable");
            System.clearProperty("gov.trace.enable");
            service.stop();
        }
    }

    @Test
    void apiMetadataIsSavedInABatch() throws Exception {
        // The config node: the ZooKeeper root for configUrl, then the cluster name, then the
        // monitor database suffix.
        String path = ZKFactory.getZkRootPath(System.getProperty("configUrl")) + Instance.getClusterName()
                + Constant.MONITOR_DB_CONFIG_ZK_PATH;
        // a fresh MariaDB database: the config's first use makes the monitor tables, a second changes nothing
        String database = "gov_" + SIG;
        // The database is made through a connection to the test schema and dropped the same way in
        // finally.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test?user=root")) {
            c.createStatement().execute("CREATE DATABASE " + database);
        }
        // The config points at the fresh database; getDbConfig reads this JSON once the cache is
        // cleared.
        TestZooKeeper.write(path, "{\"dbType\":\"MySQL\",\"ip\":\"127.0.0.1\",\"port\":3306,\"dbName\":\"" + database + "\","
                + "\"userName\":\"root\",\"password\":\"\"}");
        // Without the clear, getDbConfig could return a config cached before this node was
        // written.
        DBHelper.clearCache();
        DBConfig config = DBHelper.getDbConfig();
        try (Connection con = DBHelper.getDBConnection(config)) {
            // A second load after another clear must still give a config, with the tables the
            // first load made already in place.
            DBHelper.clearCache();
            assertNotNull(DBHelper.getDbConfig());
            // Seeds SIG-0 with type old: reaching 1000 kd rows then needs this row changed, and
            // 1000 rows in all shows it was not inserted twice.
            try (PreparedStatement ps = con.prepareStatement("insert into t_monitor_api_metadata values(?,?,?,?,?,?)")) {
                ps.setLong(1, System.nanoTime());
                ps.setString(2, Instance.getClusterName());
                ps.setString(3, "app1");
                ps.setString(4, SIG + "-0");
                ps.setString(5, "old");
                ps.setTimestamp(6, new Timestamp(0));
                ps.execute();
            }
            // 1000 pending ones are written at the saver's next look (every 30 s): sig-0 updated, the rest inserted
            for (int i = 0; i < 1000; i++) {
                ApiMetadataManager.save(new APIMetaData("app1", SIG + "-" + i, "kd"));
            }
            // Polls up to a minute, long enough for two of the saver's rounds.
            assertTrue(Await.until(() -> rows(con, "ftype = 'kd'") == 1000, 60000));
            assertEquals(1000, rows(con, "1 = 1"));
        } finally {
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test?user=root")) {
                c.createStatement().execute("DROP DATABASE " + database);
            }
        }
    }

    /**
     * Counts this cluster's rows for SIG's API names with the extra condition, which is appended
     * to the SQL text as is.
     */
    private static int rows(Connection con, String where) {
        try (PreparedStatement ps = con.prepareStatement("select count(*) from t_monitor_api_metadata where fclustername = ?"
                + " and fapiname like ? and " + where)) {
            ps.setString(1, Instance.getClusterName());
            ps.setString(2, SIG + "-%");
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped so the method can be called inside the polling
            // lambdas.
            throw new IllegalStateException(e);
        }
    }
}
