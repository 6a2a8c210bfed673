package kd.bos.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.ksql.DbType;
import kd.bos.ksql.shell.KDConnection;
import kd.bos.slowlog.SlowLogger;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.MemSpan;
import kd.bos.trace.instrument.jdbc.JdbcTrace;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.reporter.topology.TopologyData;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.trace.tracer.TracerImpl;
import kd.bos.trace.util.TraceIdUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TracingTest {
    /**
     * Filled by reporter calls that may come from other threads while a test is waiting on it; the
     * copy-on-write list lets both happen without a lock.
     */
    static final List<GovernPoJo> stored = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        // Started first, because its start sets configUrl and clusterName, which the config client
        // needs before any setting is read.
        TestZooKeeper.start();
        System.setProperty("appName", "tracing-test");
        System.setProperty("trace.enable", "true");
        System.setProperty("gov.trace.enable", "true");
        System.setProperty("gov.topology.enable", "true");
        System.setProperty("gov.report.filter.time.enable", "false");
        // Both overloads only add to stored, so single and batched reports both reach the
        // assertions.
        StorageReporterRegister.setEsImpl(new StorageReporter() {
            public void reporter(GovernPoJo object) {
                stored.add(object);
            }

            public void reporter(GovernPoJo... objects) {
                for (GovernPoJo o : objects) {
                    stored.add(o);
                }
            }
        });
    }

    @AfterAll
    static void tearDown() {
        // trace.slow.jdbc is set by the JDBC test and is cleared here along with the switches from
        // setUp.
        for (String key : new String[] {"trace.enable", "gov.trace.enable", "gov.topology.enable",
                "gov.report.filter.time.enable", "trace.slow.jdbc"}) {
            System.clearProperty(key);
        }
    }

    @Test
    void nestedSpansFormOneTraceAndAreStored() throws Exception {
        String traceId;
        try (TraceSpan request = Tracer.create("WebRequest", "/api/order")) {
            request.addTag("user", "u1");
            // Captured while the request span is open; it is matched against the stored span only
            // after the span has closed.
            traceId = TraceIdUtil.getCurrentTraceIdString();
            try (TraceSpan query = Tracer.create("jdbc", "query")) {
                assertSame(query, Tracer.getCurrentSpan());
                InnerSpan inner = query.getInnerSpan();
                assertEquals(request.getInnerSpan().getTraceId(), inner.getTraceId());
                // The child's first parent is the request's span id; the cast unboxes it so that
                // the numeric overload of assertEquals is used.
                assertEquals(request.getInnerSpan().getSpanId(), (long) inner.getParents().get(0));
            }
            assertSame(request, Tracer.getCurrentSpan());
        }
        assertNull(Tracer.getCurrentSpan());
        assertFalse(Tracer.isTracing());
        // The stored SwordSpan carries the span's second create argument as its name and its tags
        // as a map, which is how user=u1 is found.
        assertTrue(Await.until(() -> stored.stream().anyMatch(o -> o instanceof SwordSpan
                && traceId.equals(o.data2map().get("traceId")) && "/api/order".equals(o.data2map().get("name"))
                && "u1".equals(((Map<?, ?>) o.data2map().get("tags")).get("user"))), 15000));
    }

    @Test
    void switchedOffTypeGivesAnEmptySpan() {
        // Switching the cache type off still returns a usable span, but one with no inner span and
        // no active tracing; the property is cleared in finally so other tests see the default.
        System.setProperty("trace.cache.enable", "false");
        try (TraceSpan span = Tracer.create("cache", "get")) {
            assertNull(span.getInnerSpan());
            assertFalse(Tracer.isTracing());
        } finally {
            System.clearProperty("trace.cache.enable");
        }
    }

    @Test
    void memSpansShowWhatTheThreadDoes() {
        try (MemSpanTrace lock = MemSpanTrace.create("dlock", "lock")) {
            lock.addTag("name", "order-1");
            Map<MemSpan, Long> open = TracerImpl.getInstrumentMap(Thread.currentThread());
            // The open mem span is listed under the current thread, and its string shows type:name
            // followed by its tags.
            assertTrue(open.keySet().stream().anyMatch(s -> s.toString().equals("dlock:lock {name=order-1}")));
            assertSame(lock, MemSpanTrace.getCurrent());
        }
        assertNull(MemSpanTrace.getCurrent());
        assertTrue(TracerImpl.getInstrumentMap(Thread.currentThread()).isEmpty());
    }

    @Test
    void jdbcTraceTagsTheDatabaseAndLogsSlowSql() throws Exception {
        // A threshold of -1 lets even a fast select 1 count as slow, so a slow-log line is
        // expected.
        System.setProperty("trace.slow.jdbc", "-1");
        List<String> slow = new CopyOnWriteArrayList<>();
        SlowLogger.setInstance(new SlowLogger() {
            protected void log0(String message) {
                slow.add(message);
            }
        });
        // Resources close in reverse order, so the request span ends before the connection closes.
        try (Connection pg = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                TraceSpan request = Tracer.create("WebRequest", "/api/report")) {
            KDConnection con = new KDConnection(pg, DbType.POSTGRESQL, "jdbc:postgresql://127.0.0.1:5432/test");
            String sql = "select 1";
            // executeBefore and executeAfter bracket the query in the same way as a traced
            // statement would.
            JdbcTrace.executeBefore(sql, "executeQuery");
            con.createStatement().executeQuery(sql).close();
            JdbcTrace.executeAfter(sql, null, con);
            assertNotNull(request.getInnerSpan());
        }
        assertTrue(slow.stream().anyMatch(m -> m.startsWith("SlowLogger-JDBC: sql cost") && m.contains("SQL: select 1")), slow.toString());
        // The topology record names the database type and the host:port taken from the JDBC URL.
        assertTrue(Await.until(() -> stored.stream().anyMatch(o -> o instanceof TopologyData
                && "PostgreSQL".equals(((TopologyData) o).getDestComponent())
                && "127.0.0.1:5432".equals(((TopologyData) o).getDestService())), 15000));
    }
}
