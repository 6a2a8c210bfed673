/*
 * Starts the metric reporters the way the program does. One local HTTP server records every
 * request from the influxdb and cloudmetric reporters, a StorageReporter stub collects what the
 * elasticsearch reporter stores, and TestReport collects the plugged-in reporter's calls. Settings
 * go in as system properties, and the metrics are created before the reporter types are written to
 * the config centre. Each test polls its collector until a matching entry arrives.
 */
package kd.bos.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.metric.reporter.elasticsearch.MetricsPoJo;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.util.JmxUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The metric system with its reporters, switched on the way the program does it: the reporter
 * types change in the config centre, each type's settings are system properties.
 */
class MetricReportersTest {
    /**
     * Each entry is the request URI, a space, the Authorization header, a newline and the body;
     * server threads write it while tests read it.
     */
    static final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Filled by the stub handed to StorageReporterRegister.
     */
    static final List<GovernPoJo> stored = new CopyOnWriteArrayList<>();
    private static HttpServer receiver;

    @BeforeAll
    static void setUp() throws Exception {
        TestZooKeeper.start();
        // a small receiving end standing in for InfluxDB and the cloud metric service
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                received.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization")
                        + "\n" + out.toString(StandardCharsets.UTF_8));
            }
            // 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        int port = receiver.getAddress().getPort();
        System.setProperty("metrics.reporter.influxdb", "host=127.0.0.1\nport=" + port + "\nuser=u\npassword=p\ndb=kdtest\ninterval=1");
        System.setProperty("metrics.reporter.cloudmetric", "url=http://127.0.0.1:" + port + "/cloud\ntoken=t0k\ninterval=1\ncategory=kdtest");
        System.setProperty("metrics.reporter.testreport", "interval=1");
        System.setProperty("metrics.reporter.elasticsearch.interval", "1");
        // Both overloads append, so single and batched stores both land in stored.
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
        MetricSystem.counter("kd.metrics.test.requests").inc(3);
        // Records one duration of at least 20 ms, checked later as the timer's max.
        try (Timer.Context took = MetricSystem.timer("kd.metrics.test.took").time()) {
            Thread.sleep(20);
        }
        // Written after every property and the stub are in place.
        TestZooKeeper.setCommon("metrics.reporter.types", "jmx,influxdb,cloudmetric,elasticsearch,testreport");
    }

    @AfterAll
    static void tearDown() throws Exception {
        TestZooKeeper.setCommon("metrics.reporter.types", "jmx");
        receiver.stop(0);
    }

    @Test
    void jmxShowsTheMetrics() {
        // The MetricClient prefix joins the name to give kd.metrics.test.hits, the name in the JMX
        // query below.
        Meter meter = new MetricClient("kd.metrics.test").meter("hits");
        meter.mark(2);
        // JMX reads the live values, so no polling is needed here, unlike in the reporter tests.
        assertEquals(2L, JmxUtils.getAtt("kd.metrics:name=kd.metrics.test.hits", "Count"));
        assertEquals(3L, JmxUtils.getAtt("kd.metrics:name=kd.metrics.test.requests", "Count"));
    }

    @Test
    void influxdbAndCloudMetricReceiveLineProtocol() throws Exception {
        // InfluxDB writes arrive at /write with the database as a query parameter.
        assertTrue(Await.until(() -> received.stream().anyMatch(
                r -> r.startsWith("/write?") && r.contains("db=kdtest") && r.contains("kd.metrics.test.requests")), 10000), received.toString());
        // Cloud requests carry a Token header and lines tagged with the category; count=3i is the
        // counter incremented in setUp.
        assertTrue(Await.until(() -> received.stream().anyMatch(r -> r.startsWith("/cloud Token t0k")
                && r.contains("kdtest,") && r.contains("metric=kd.metrics.test.requests") && r.contains("count=3i")), 10000),
                received.toString());
        // a timer's durations in milliseconds
        Pattern took = Pattern.compile("metric=kd\\.metrics\\.test\\.took[ ,].*?[ ,]max=([^, ]+)");
        // The regex captures the max of the took line. The 20 ms sleep puts it at 20 or more, and
        // the 1000 bound rules out a larger unit.
        assertTrue(Await.until(() -> received.stream().filter(r -> r.startsWith("/cloud")).map(took::matcher).anyMatch(m -> m.find()
                && Double.parseDouble(m.group(1)) >= 20 && Double.parseDouble(m.group(1)) < 1000), 10000), received.toString());
    }

    @Test
    void elasticsearchReporterStoresGaugeReadings() throws Exception {
        // Only a MetricsPoJo whose metrics map holds the JVM heap-used gauge counts.
        assertTrue(Await.until(() -> stored.stream().anyMatch(o -> o instanceof MetricsPoJo
                && ((java.util.Map<?, ?>) o.data2map().get("metrics")).containsKey("kd.metrics.jvm.memory.heap.used")), 15000));
    }

    @Test
    void pluggedInReporterIsFoundByName() throws Exception {
        // The reporter is reached through the testreport type name and is called with the counter
        // names, including the one from setUp.
        assertTrue(Await.until(() -> TestReport.reports.stream().anyMatch(s -> s.contains("kd.metrics.test.requests")), 10000));
    }
}
