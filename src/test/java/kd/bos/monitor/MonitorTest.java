/*
 * Starts the monitor service once for the class, then a second MonitorHttpServer with the same
 * pages on a free port, whose address is base. Tests log in by posting the user and encoded
 * password, keep the session cookie and call the pages with it. They also check the redirect that
 * anonymous callers get. Other tests cover the node's ZooKeeper registration and Redis living key,
 * the JMX HTML adaptor, the speed test against the test database and RocketMQ, trace reading from
 * Elasticsearch, and the pages mounted in Jetty.
 */
package kd.bos.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.management.ObjectName;

import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestEnv;
import kd.bos.dlock.DLock;
import kd.bos.metric.MetricSystem;
import kd.bos.monitor.httpserver.MonitorHttpServer;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.monitor.service.MonitorServerService;
import kd.bos.mservice.keepalive.LivingKeeperUtils;
import kd.bos.redis.JedisClient;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.Http;
import kd.bos.testsupport.TestElasticsearch;
import kd.bos.testsupport.TestRocketMQ;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.zk.ZKFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The monitor as the lifecycle service starts it (the node in ZooKeeper, its living key in Redis,
 * the JMX HTML adaptor on JMX_HTTP_PORT) and its pages (login, thread dump, system properties,
 * JMX, speed test) on the monitor's HTTP server and in Jetty.
 */
class MonitorTest {
    private static final HttpClient client = HttpClient.newHttpClient();
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        TestZooKeeper.start();
        // The credentials the login page checks, with the verify code turned off so that a plain
        // POST can log in.
        System.setProperty("monitor.user", "admin");
        System.setProperty("monitor.password", "s3cret");
        System.setProperty("monitor.verifyCode.enable", "false");
        // The Redis address for the living key, on the default local port.
        System.setProperty("redis.serversForLivingMonitor", "127.0.0.1:6379");
        // the service's own server starts once per JVM on MONITOR_HTTP_PORT; this test's pages run
        // on a server of its own, installed the same way
        System.setProperty("JMX_HTTP_PORT", String.valueOf(Http.freePort()));
        // The port property is read during start and cleared straight after, so the server below
        // is not tied to it.
        new MonitorServerService().start();
        System.clearProperty("JMX_HTTP_PORT");
        // Installed with the same pages as the service's server, so tests do not depend on
        // MONITOR_HTTP_PORT.
        MonitorHttpServer server = new MonitorHttpServer(Http.freePort());
        MonitorInstaller.install(server);
        server.start();
        base = "http://127.0.0.1:" + server.getPort();
    }

    /** The password as the login page sends it: each character's UTF-8 bytes in hex. */
    private static String encoded(String password) {
        // Each char's code in hex, joined with "%3D": for "ab" this gives "61%3D62".
        StringBuilder sb = new StringBuilder();
        for (char c : password.toCharArray()) {
            // The separator goes only between characters, so a one-character password has none.
            if (sb.length() > 0) {
                sb.append("%3D");
            }
            sb.append(Integer.toHexString(c));
        }
        return sb.toString();
    }

    /**
     * Sends the body as given, with no Content-Type, and adds the cookie header only when one is
     * given.
     */
    private static HttpResponse<String> post(String url, String body, String cookie) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
        if (cookie != null) {
            b.header("Cookie", cookie);
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Always sets the Cookie header, so the cookie must be non-null here.
     */
    private static HttpResponse<String> get(String url, String cookie) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).header("Cookie", cookie).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Logs in at root (the monitor's server or a web context) and gives the session cookie. */
    private static String login(String root) throws Exception {
        // Success shows as code 0 in the JSON body.
        HttpResponse<String> ok = post(root + "/monitor/login", "user=admin&password=" + encoded("s3cret"), null);
        assertTrue(ok.body().contains("\"code\":0"), ok.body());
        // Keeps the Set-Cookie value up to the first semicolon, dropping attributes such as the
        // path.
        return ok.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    @Test
    void loginGuardsThePagesThreadDumpSystemPropertiesAndJmx() throws Exception {
        // A wrong password gives code 1 and sets no cookie.
        HttpResponse<String> wrong = post(base + "/monitor/login", "user=admin&password=" + encoded("guess"), null);
        assertTrue(wrong.body().contains("\"code\":1"), wrong.body());
        assertFalse(wrong.headers().firstValue("Set-Cookie").isPresent());
        // Http.call sends no cookie, so the page redirects to the verify-code page instead of
        // serving.
        HttpResponse<String> anonymous = Http.call("GET", base + "/monitor0/systemproperties");
        assertEquals(302, anonymous.statusCode());
        assertEquals("/monitor/verifyCode/index.html", anonymous.headers().firstValue("Location").orElse(""));

        String cookie = login(base);
        HttpResponse<String> dump = get(base + "/monitor0/threaddump?live=true", cookie);
        assertEquals(200, dump.statusCode());
        // The live-thread dump includes the monitor-http thread answering this request.
        assertTrue(dump.body().contains("monitor-http"), "the thread answering is runnable");
        HttpResponse<String> props = get(base + "/monitor0/systemproperties", cookie);
        assertTrue(props.body().contains("<td>monitor.user</td><td>admin</td>"));

        // Sent without a cookie, and a read of VmName must match the running JVM's name.
        String jmx = post(base + "/monitor0/jmxapi/",
                "{\"type\":\"read\",\"mbean\":\"java.lang:type=Runtime\",\"attribute\":\"VmName\"}", null).body();
        assertTrue(jmx.contains(System.getProperty("java.vm.name")), jmx);
        // the JMX endpoint only reads
        String exec = post(base + "/monitor0/jmxapi/",
                "{\"type\":\"exec\",\"mbean\":\"java.lang:type=Memory\",\"operation\":\"gc\"}", null).body();
        // An exec request is refused with status 403 in the JSON body.
        assertTrue(exec.contains("\"status\":403"), exec);

        HttpResponse<String> out = get(base + "/monitor/loginOut", cookie);
        assertEquals(302, out.statusCode());
        // After logout the same cookie no longer opens the page.
        assertEquals(302, get(base + "/monitor0/systemproperties", cookie).statusCode());
    }

    @Test
    void jmxHtmlAdaptorServesTheMBeansOnJmxHttpPortToItsLogin() throws Exception {
        // Creates the counter so its MBean exists before the adaptor page is read.
        MetricSystem.counter("kd.metrics.monitortest.counter").inc();
        // the adaptor starts once per JVM, on the JMX_HTTP_PORT of the first node start
        Object jmxPort = ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("Server:name=HttpAdaptor"), "Port");
        // The adaptor uses HTTP Basic with its own user and password, separate from monitor.user.
        String login = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + jmxPort + "/"))
                .header("Authorization", login).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("java.lang:type=Runtime"), page.body());
        assertTrue(page.body().contains("kd.metrics:name=kd.metrics.monitortest.counter"), page.body());
        // The same user with another password must get 401.
        String wrong = "Basic " + Base64.getEncoder().encodeToString("admin:guess".getBytes(StandardCharsets.UTF_8));
        assertEquals(401, client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + jmxPort + "/"))
                .header("Authorization", wrong).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void nodeIsRegisteredAndKeptAliveInRedis() throws Exception {
        String instanceId = kd.bos.instance.Instance.getInstanceId();
        String path = MonitorServerService.getRootPath();
        // Node names start with the instance id followed by "(", so an id that merely begins with
        // this one does not match.
        assertTrue(Await.until(() -> {
            try {
                // Any exception counts as not yet registered, and the poll tries again.
                return ZKFactory.getZKClient(System.getProperty("configUrl")).getChildren().forPath(path).stream()
                        .anyMatch(n -> n.startsWith(instanceId + "("));
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // Alive means the keeper has written the instance's living key in Redis.
        assertTrue(Await.until(() -> DLock.isInstanceAlive(instanceId), 10000));
        try (JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()) {
            long ttl = jedis.ttl(LivingKeeperUtils.PRE + instanceId);
            // Redis TTL gives -1 for a key with no expiry and -2 for a missing one, so ttl > 0
            // rules out both.
            assertTrue(ttl > 0 && ttl <= 13, "lapses after four missed beats: " + ttl);
        }
        // An unknown id has no key and is reported dead.
        assertFalse(DLock.isInstanceAlive("no-such-instance"));
    }

    @Test
    void speedTestTimesEachDatabaseThePoolsQueriedAndRocketMq() throws Exception {
        // A query on the pg route between start and leave puts that database among the pools the
        // speed test times.
        DBTestEnv.start();
        try {
            assertEquals(1, (int) DB.query(DBRoute.of("pg"), "select 1", rs -> rs.next() ? rs.getInt(1) : 0));
        } finally {
            DBTestEnv.leave();
        }
        String namesrv = TestRocketMQ.namesrvAddr();
        // One MQ server config for the speed test, cleared in finally so that other tests do not
        // see it.
        System.setProperty("mq.server.demo", "type=rocketmq\nhost=" + namesrv + "\nuser=rocket\npassword=rocket12345\nvhost=test");
        String page;
        try {
            page = get(base + "/monitor0/speedtest?begintest=true", login(base)).body();
        } finally {
            System.clearProperty("mq.server.demo");
        }
        // Each database row shows its URL and then its time, and the next line fails if that time
        // is shown as over 6000 ms.
        assertTrue(page.contains("<td>postgresql://127.0.0.1:5432/test</td><td>"), page);
        assertFalse(page.contains("postgresql://127.0.0.1:5432/test</td><td> > 6000 ms"), page);
        // The MQ row is keyed by its property name.
        assertTrue(page.contains("<td>MqServerKey:mq.server.demo,"), page);
    }

    @Test
    void traceJsonReadsTheSpansOfOneTraceFromElasticsearch() throws Exception {
        String es = TestElasticsearch.httpHost();
        String traceId = "tr" + System.nanoTime();
        String span = "{\"traceId\":\"" + traceId + "\",\"id\":\"s1\",\"name\":\"GET /hello\","
                + "\"serviceName\":\"web\",\"timestamp_millis\":1,\"duration\":5}";
        // Indexed under the trace id, and refresh=true makes the document searchable at once.
        client.send(HttpRequest.newBuilder(URI.create("http://" + es + "/test-span-monitor/_doc/" + traceId + "?refresh=true"))
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(span)).build(),
                HttpResponse.BodyHandlers.ofString());
        String json;
        // The trace endpoint is given the Elasticsearch address only for this call.
        System.setProperty("monitor.es.url", es);
        try {
            json = get(base + "/monitor/tc/api/v1/trace/" + traceId, login(base)).body();
        } finally {
            System.clearProperty("monitor.es.url");
        }
        // The answer must be a JSON array holding the span.
        assertTrue(json.startsWith("[{") && json.contains("\"name\":\"GET /hello\""), json);
    }

    @Test
    void pagesServeInJettyThroughTheServletAdapter() throws Exception {
        int port = Http.freePort();
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        // Mounted under /ierp with an empty prefix, so the pages and their redirects must carry
        // the context path.
        context.setContextPath("/ierp");
        MonitorInstaller.install(context, "");
        server.setHandler(context);
        server.start();
        try {
            String root = "http://127.0.0.1:" + port + "/ierp";
            HttpResponse<String> anonymous = Http.call("GET", root + "/monitor0/systemproperties");
            // The anonymous redirect target includes the /ierp context path.
            assertTrue(anonymous.headers().firstValue("Location").orElse("").endsWith("/ierp/monitor/verifyCode/index.html"));
            HttpResponse<String> props = get(root + "/monitor0/systemproperties", login(root));
            assertEquals(200, props.statusCode());
            assertTrue(props.body().contains("<td>monitor.user</td><td>admin</td>"));
            // a download, whose length is not known in advance, keeps its body
            System.setProperty("tempfile.cachetype", "disk");
            try {
                // The returned id is what the download page takes as its id parameter.
                String id = CacheFactory.getCommonCacheFactory().getTempFileCache().put(new ByteArrayInputStream("hello".getBytes()), 60);
                // Logs in again, so this request runs in a new session.
                assertEquals("hello", get(root + "/monitor/download?id=" + id, login(root)).body());
            } finally {
                System.clearProperty("tempfile.cachetype");
            }
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop();
        }
    }
}
