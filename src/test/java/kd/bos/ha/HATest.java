/*
 * Starts ZooKeeper, a monitor HTTP server with the monitor and eye handlers, a stub SMS gateway
 * and an MBean the alarm reads, then HAService on top of them. The tests call the eye's service
 * status, pause and reuse APIs and the k8s probe over HTTP, hold a Jetty page and an exported
 * Dubbo service on a shared latch so their requests show as running, and drive the alarm watch by
 * setting the MBean's value and calling checkAll. The load value, the received SMS bodies, the
 * latch and the paused flag are static and shared by all tests, and the latch, once released,
 * stays open.
 */
package kd.bos.ha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.context.RequestContext;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.ha.watch.server.WatchServer;
import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.MonitorHttpServer;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.monitor.thread.ThreadDumpAllHandler;
import kd.bos.mservice.rpc.dubbo.DubboBeanManager;
import kd.bos.mservice.service.MServiceStartService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.service.web.filter.KDCommonFilter;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.Http;
import kd.bos.testsupport.TestElasticsearch;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.util.JmxUtils;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * HAService as the lifecycle starts it: the service status (the web and RPC requests running),
 * pause and reuse APIs on the eye, the k8s probe on the monitor (its app check through the app's
 * DispatchService), and the alarm watch running an alarm's action when its metric crosses the threshold.
 */
class HATest {
    /**
     * One client for every eye and probe request.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    /**
     * The value the MBean reports; tests set it above or below the alarm's threshold of 3.
     */
    private static final AtomicInteger load = new AtomicInteger(5);
    /**
     * Bodies posted to the stub gateway, in arrival order.
     */
    private static final List<String> sms = new CopyOnWriteArrayList<>();
    /** Lets the waiting page and service of the running-requests test end. */
    private static final CountDownLatch release = new CountDownLatch(1);
    /**
     * The monitor server's URL up to /monitor, set once the server has started.
     */
    private static String base;
    private static HttpServer gateway;

    /** The metric the test alarm watches. */
    public interface LoadMBean {
        int getValue();
    }

    @BeforeAll
    static void start() throws Exception {
        TestZooKeeper.start();
        System.setProperty("redis.serversForCache", "127.0.0.1:6379");
        // Registered as hatest:name=hatest.load, which the alarm below names by category hatest
        // and metric load; each read returns the counter's current value.
        ManagementFactory.getPlatformMBeanServer().registerMBean(
                new StandardMBean((LoadMBean) load::get, LoadMBean.class), new ObjectName("hatest:name=hatest.load"));
        // The stub answers 200 with no body and keeps each request body.
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", Http.freePort()), 0);
        gateway.createContext("/sms", ex -> {
            sms.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        gateway.start();
        System.setProperty("ha.watch.sms.url", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/sms");
        System.setProperty("ha.watch.monitor", "enable=true");
        // One alarm, highload: when the Max of load is > 3 the Sms action tell, tied to state
        // ALARM, posts for phone 123.
        System.setProperty("ha.watch.alarmlist", "[{\"name\":\"highload\",\"category\":\"hatest\",\"metricName\":\"load\","
                + "\"statistic\":\"Max\",\"comparison\":\">\",\"threshold\":3,\"actions\":[{\"name\":\"tell\","
                + "\"actionType\":\"Sms\",\"config\":\"{\\\"phone\\\":\\\"123\\\"}\",\"state\":\"ALARM\"}]}]");
        // the eye's topology and trace pages load 027's Elasticsearch storage, which reads its
        // settings once: the same as GovernmentTest's
        System.setProperty("monitor.es.url", "http://" + TestElasticsearch.httpHost());
        System.setProperty("apm.gov.invoke.report.storage.async", "false");
        // The monitor and eye handlers are installed before the server starts.
        MonitorHttpServer server = new MonitorHttpServer(Http.freePort());
        MonitorInstaller.install(server);
        EyeInstaller.install(server);
        server.start();
        base = "http://127.0.0.1:" + server.getPort() + "/monitor";
        // HAService starts after every property above is set.
        new HAService().start();
    }

    @AfterAll
    static void stop() {
        // The watch is stopped and the paused flag reset so later test classes find an unpaused
        // instance.
        WatchServer.getInstance().stop();
        gateway.stop(0);
        Instance.setPausedServiceByMonitor(false);
        System.clearProperty("ha.watch.monitor");
        System.clearProperty("ha.watch.alarmlist");
        System.clearProperty("monitor.es.url");
    }

    private static JSONObject eye(String path) throws Exception {
        // Each request carries a new eye token for a test user.
        String token = EyeAuther.newToken("hauser", "x");
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Auth_Token", token).build();
        return JSON.parseObject(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    private static HttpResponse<String> probe(String checktype) throws Exception {
        // Each probe carries ThreadDumpAllHandler's proxy header.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/k8s/healthcheck?checktype=" + checktype))
                .header(ThreadDumpAllHandler.PROXY_HEADER_KEY, ThreadDumpAllHandler.PROXY_HEADER_VALUE).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void pauseAndReuseShowInTheStatusAndTheK8sProbe() throws Exception {
        JSONObject status = eye("/goldeye/serviceStatus");
        assertEquals(0, status.getIntValue("code"));
        // status is false while not paused, and the first data entry is webRequest.
        assertFalse(status.getBooleanValue("status"));
        assertEquals("webRequest", status.getJSONArray("data").getJSONObject(0).getString("serviceName"));
        assertEquals(200, probe("readiness").statusCode());

        // pauseService answers status true, and serviceStatus then reports paused.
        assertTrue(eye("/goldeye/pauseService").getBooleanValue("status"));
        assertTrue(eye("/goldeye/serviceStatus").getBooleanValue("status"));
        assertEquals(421, probe("readiness").statusCode(), "a paused pod is taken out of service");
        assertEquals(200, probe("liveness").statusCode(), "but not restarted");

        // Reuse ends the pause: status false, and readiness is 200 again with the body
        // canResponse:true.
        assertFalse(eye("/goldeye/serviceReuse").getBooleanValue("status"));
        HttpResponse<String> ready = probe("readiness");
        assertEquals(200, ready.statusCode());
        assertEquals("canResponse:true", ready.body());
    }

    /** The running requests serviceStatus shows for the web (0) or Dubbo (2). */
    private static long running(int service) {
        try {
            // activeThread of the data entry at the given index.
            return eye("/goldeye/serviceStatus").getJSONArray("data").getJSONObject(service).getLongValue("activeThread");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void serviceStatusCountsTheWebAndRpcRequestsRunning() throws Exception {
        // the web app's common filter (web.xml) before a page of this test
        Server jetty = new Server(Http.freePort());
        ServletContextHandler context = new ServletContextHandler();
        // Mapped on every path for plain requests, so /wait passes through the filter.
        context.addFilter(KDCommonFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new WaitingPage()), "/wait");
        jetty.setHandler(context);
        jetty.start();
        // The connector's port is read back for the page URL.
        String page = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/wait";
        // a Dubbo service exported and called through the RPC start, as DubboRpcTest's
        System.setProperty("dubbo.protocol.port", String.valueOf(Http.freePort()));
        // Service and consumer definitions for Waiter under app haapp's service path, so the RPC
        // start below exports WaitingService and the lookup finds it.
        String path = ConfigUtils.getAppServicePath(TestZooKeeper.CLUSTER, "haapp");
        TestZooKeeper.write(path + "/kd.bos.ha.Waiter.service", "interface=" + Waiter.class.getName() + "\nclass=" + WaitingService.class.getName());
        TestZooKeeper.write(path + "/kd.bos.ha.Waiter.consumer", "interface=" + Waiter.class.getName());
        System.setProperty("mservice.rpctype", "dubbo");
        System.setProperty("dubbo.service.configAppName", "haapp");
        // Six threads: three page calls and three RPC calls, all held at once by the latch.
        ExecutorService callers = Executors.newFixedThreadPool(6);
        try {
            new MServiceStartService().start();
            Waiter waiter = ServiceLookup.lookup(Waiter.class, "bos");
            for (int i = 0; i < 3; i++) {
                callers.submit(() -> Http.call("GET", page));
                callers.submit(() -> {
                    // Each RPC call is made with a request context that has a user.
                    RequestContext.create().setUserId("ha");
                    return waiter.await();
                });
            }
            // Polls until serviceStatus counts three web requests at index 0 and three Dubbo calls
            // at index 2; the message, taken after the wait, shows the status on failure.
            assertTrue(Await.until(() -> running(0) == 3 && running(2) == 3, 10000), eye("/goldeye/serviceStatus").toJSONString());
            // Releasing lets all six calls return; a latch cannot be reset, so any later wait on
            // it returns at once.
            release.countDown();
            assertTrue(Await.until(() -> running(0) == 0 && running(2) == 0, 10000), eye("/goldeye/serviceStatus").toJSONString());
            // The filter's error counter, a Long, is read before a failing request and must grow
            // by one.
            Object errors = JmxUtils.getAtt("kd.metrics:name=kd.metrics.servletfilter.errors", "Count");
            assertEquals(500, Http.call("GET", page + "?fail=true").statusCode());
            assertEquals((Long) errors + 1, JmxUtils.getAtt("kd.metrics:name=kd.metrics.servletfilter.errors", "Count"));
        } finally {
            System.clearProperty("mservice.rpctype");
            System.clearProperty("dubbo.service.configAppName");
            // shutdownNow interrupts any caller still waiting.
            callers.shutdownNow();
            // Unexporting lets a later test start its own Dubbo services.
            DubboBeanManager.unExport();
            jetty.stop();
        }
    }

    /** A page that waits for the test's release, or throws. */
    public static class WaitingPage extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // fail makes the page throw, which the client sees as a 500 and the filter counts as
            // an error.
            if (request.getParameter("fail") != null) {
                throw new IllegalStateException("failed on purpose");
            }
            response.getWriter().print(WaitingService.waitForRelease());
        }
    }

    /** The Dubbo service the test exports. */
    public interface Waiter {
        String await();
    }

    public static class WaitingService implements Waiter {
        @Override
        public String await() {
            return waitForRelease();
        }

        static String waitForRelease() {
            try {
                // Gives true once released, or false after 30 seconds, as text.
                return String.valueOf(release.await(30, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
                return "interrupted";
            }
        }
    }

    @Test
    void appCheckAnswersFromAnInstanceOfTheAppOnly() throws Exception {
        // this node serves app haapp alone, its RPC services split by app (Dubbo, called remotely)
        System.setProperty("appSplit", "true");
        System.setProperty("appIds", "haapp");
        // A fresh Dubbo port for this start.
        System.setProperty("dubbo.protocol.port", String.valueOf(Http.freePort()));
        try {
            new MServiceStartService().start();
            HttpResponse<String> served = probe("readiness&appId=haapp");
            assertEquals(200, served.statusCode(), served.body());
            // The body names this instance's id, so the check was answered by this node.
            assertTrue(served.body().contains("instances is: " + Instance.getInstanceId() + ", cost"), served.body());
            assertEquals(502, probe("readiness&appId=hanone").statusCode(), "no node serves app hanone");
        } finally {
            System.clearProperty("appSplit");
            System.clearProperty("appIds");
            DubboBeanManager.unExport();
        }
    }

    @Test
    void alarmRunsItsActionWhenItsMetricCrossesTheThresholdOnlyOnce() throws Exception {
        load.set(5);
        // With load over the threshold, the first check moves the alarm to ALARM and sends, and
        // the second finds it there already.
        WatchServer.getInstance().checkAll();
        WatchServer.getInstance().checkAll();
        assertEquals(1, sms.size(), "no silent period: the action runs when the state changes, not again");
        JSONObject message = JSON.parseObject(sms.get(0));
        // The body is JSON holding the action's phone and a content that names the alarm.
        assertEquals("123", message.getString("phone"));
        assertTrue(message.getString("content").contains("highload"), message.getString("content"));

        load.set(1);
        // Load 1 returns the alarm to OK and sends nothing, since the action is tied to ALARM;
        // load 6 crosses again and sends the second.
        WatchServer.getInstance().checkAll();
        load.set(6);
        WatchServer.getInstance().checkAll();
        assertEquals(2, sms.size(), "back to OK, then over the threshold again");
    }
}
