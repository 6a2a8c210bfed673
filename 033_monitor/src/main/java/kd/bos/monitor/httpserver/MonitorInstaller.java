/*
 * Wires the monitoring web endpoints into one or more servers of different kinds, all through
 * static state. A static initializer builds a single Jolokia JMX handler; install0 registers a
 * fixed set of routes under a caller-given path prefix, records the server, and then replays every
 * extra handler added earlier through registyHandler. registyHandler works the other way round: it
 * stores the handler and pushes it to every server already installed, so extra handlers reach each
 * installed server whichever of the two is called first. addHandler adapts each handler to the
 * server type, as a direct handler on MonitorHttpServer or wrapped in a servlet for Jetty and
 * Tomcat.
 */
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;

import kd.bos.monitor.algox.FlinkProxyHandler;
import kd.bos.monitor.algox.FlinkResourceHandler;
import kd.bos.monitor.algox.IerpFlinkProxyHandler;
import kd.bos.monitor.algox.IerpFlinkResourceHandler;
import kd.bos.monitor.auth.LoginHandler;
import kd.bos.monitor.auth.LoginOutHandler;
import kd.bos.monitor.auth.LoginResourceHandler;
import kd.bos.monitor.auth.VerifyCodeHandler;
import kd.bos.monitor.datasource.DataSourceHandler;
import kd.bos.monitor.dlock.DLockHandler;
import kd.bos.monitor.home.ClassicHomeHandler;
import kd.bos.monitor.home.HomeHandler;
import kd.bos.monitor.jmx.chart.ChartJsonHandler;
import kd.bos.monitor.jmx.chart.ConnectPoolChartJsonHandler;
import kd.bos.monitor.jmx.chart.ElkChartJsonHandler;
import kd.bos.monitor.log.LogQueryHandler;
import kd.bos.monitor.metric.MetricHandler;
import kd.bos.monitor.mq.rabbit.handler.RabbitmqMgrHandler;
import kd.bos.monitor.mq.rabbit.handler.RabbitmqResourceHandler;
import kd.bos.monitor.objmem.ObjMeminfoHandler;
import kd.bos.monitor.proxy.IerpProxyHandler;
import kd.bos.monitor.proxy.ProxyHandler;
import kd.bos.monitor.proxy.ProxyHandler2;
import kd.bos.monitor.redis.RedisMrgHandler;
import kd.bos.monitor.servletadapter.AdapterServlet;
import kd.bos.monitor.sysprop.SystemPropHandler;
import kd.bos.monitor.tempfile.DownloadHandler;
import kd.bos.monitor.testspeed.SpeedTestHandler;
import kd.bos.monitor.thread.NewRemoteThreadHandler;
import kd.bos.monitor.thread.NewThreadDumpHandler;
import kd.bos.monitor.thread.NewThreadDumpProxyHandler;
import kd.bos.monitor.thread.ThreadDumpAllHandler;
import kd.bos.monitor.thread.ThreadDumpHandler;
import kd.bos.monitor.thread.ThreadDumpProxyHandler;
import kd.bos.monitor.trace.TraceHandler;
import kd.bos.monitor.trace.TraceJsonHandler;
import kd.bos.monitor.trace.TraceListHandler;
import kd.bos.monitor.trace.TraceResourceHandler;
import kd.bos.monitor.trace.TraceServiceHandler;
import kd.bos.monitor.trace.TraceSpanHandler;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jolokia.config.ConfigKey;
import org.jolokia.config.Configuration;
import org.jolokia.jvmagent.handler.JolokiaHttpHandler;

public class MonitorInstaller {
    /**
     * Shared by every install; left null when the static initializer fails, in which case install0
     * does not register the jmxapi route.
     */
    public static JolokiaHttpHandler jolokiaHttpHandler;
    /**
     * Servers that went through install0; installIerp0 does not add to this list, so servers set
     * up only that way never receive handlers from registyHandler.
     */
    private static List<Object> serverList = new ArrayList<>();
    /**
     * Extra handlers keyed by path; putting the same path again replaces the stored handler, which
     * is what later installs replay.
     */
    private static Map<String, HttpHandler> contextHandlers = new ConcurrentHashMap<>();

    private static final String JMXAPIURL = "jmxapiUrl";
    private static final String CHARTJSONURL = "chartJsonUrl";
    /**
     * Classpath location of the JMX web pages, passed to each MetricHandler.
     */
    private static final String MONITOR_JMX_WEB = "/bos-monitor/jmx/web";

    static{
        try {
            // Jolokia's Configuration reads this list as alternating key/value pairs, so each key
            // must be followed directly by its value.
            List<Object> list = new ArrayList<>(4);
            list.add(ConfigKey.AGENT_CONTEXT);
            list.add("/jmx");
            list.add(ConfigKey.POLICY_LOCATION);
            // getResource returns null when the policy file is not on the classpath; toString then
            // throws, and the catch below handles it like any other setup failure.
            list.add(MonitorInstaller.class.getResource("/bos-monitor/jmx/jolokia-restrictions.xml").toString());
            list.add(ConfigKey.AGENT_ID);
            list.add("monitor");
            Configuration configuration = new Configuration(list.toArray());
            jolokiaHttpHandler = new JolokiaHttpHandler(configuration);
            jolokiaHttpHandler.start(false);
        } catch (Exception e) {
            // Any setup failure leaves the handler null and only prints the stack trace, so class
            // loading still succeeds and installs go on without the JMX API.
            jolokiaHttpHandler = null;
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the class, like install0 and installIerp0, so a handler registered while an
     * install runs ends up either in that install's replay or in this loop over serverList.
     */
    public static synchronized void registyHandler(String contextPath, HttpHandler handler){
        contextHandlers.put(contextPath, handler);
        if (!serverList.isEmpty()){
            serverList.forEach(v -> {
                addHandler(v, contextPath, handler);
            });
        }
    }
    /**
     * install the handler to the httpserver.
     */
    public static void install(Object server) throws IOException {
        // An empty prefix means every route starts directly at /monitor or /monitor0.
        install0(server, "");
    }


    public static void install(Object server, String contextPath) throws IOException {
        install0(server, contextPath);
    }

    public static void installIerp(Object server) throws IOException {
        installIerp0(server, "");
    }

    /**
     * Registers only the Flink pages and proxies under /cbs, without adding the server to
     * serverList or replaying handlers from registyHandler.
     */
    public synchronized static void installIerp0(Object server, String contextPath) throws IOException {
        // The resource handler gets the classpath base it serves files from and the URL prefix it
        // is mounted under, which is also the path registered below.
        IerpFlinkResourceHandler flinkResourceHandler = new IerpFlinkResourceHandler("/bos-monitor/flink",contextPath+"/cbs/rt/ax");
        // Registered both as the bare path and as a wildcard so the entry page and everything
        // beneath it reach the same handler.
        addHandler(server, contextPath+"/cbs/rt/ax", flinkResourceHandler);
        addHandler(server, contextPath+"/cbs/rt/ax/*", flinkResourceHandler);
        IerpFlinkProxyHandler ierpFlinkProxyHandler = new IerpFlinkProxyHandler();
        addHandler(server, contextPath+"/cbs/algoxfp/", ierpFlinkProxyHandler);
        addHandler(server, contextPath+"/cbs/algoxfp/*", ierpFlinkProxyHandler);
        addHandler(server, contextPath+"/cbs/rt/ax/proxy3/*", new IerpProxyHandler());
    }


    /**
     * Call once per server: each call adds the server to serverList again, and the same routes
     * would be registered a second time.
     */
    private synchronized static void install0(Object server, String contextPath) throws IOException {
        HomeHandler nodeListHandler = new HomeHandler();
        ClassicHomeHandler oldNodeListHandler = new ClassicHomeHandler();
        // The home page is reachable under several aliases, with and without a trailing slash, all
        // served by one handler instance.
        addHandler(server,contextPath + "/monitor/classic", oldNodeListHandler);
        addHandler(server,contextPath + "/monitor/eye/old/", nodeListHandler);
        addHandler(server,contextPath + "/monitor/eye/old", nodeListHandler);
        addHandler(server,contextPath + "/monitor/", nodeListHandler);
        addHandler(server,contextPath + "/monitor", nodeListHandler);

        // The login page resources are served under /monitor/verifyCode; the login, logout and
        // verify-code actions follow as separate routes.
        LoginResourceHandler loginResourceHandler = new LoginResourceHandler("/bos-monitor/login",contextPath+"/monitor/verifyCode");
        //认证页面
        addHandler(server,contextPath + "/monitor/verifyCode/*", loginResourceHandler);
        addHandler(server,contextPath + "/monitor/login", LoginHandler.instance);
        addHandler(server,contextPath + "/monitor/loginOut", LoginOutHandler.instance);
        addHandler(server,contextPath + "/monitor/getVerifyCode", new VerifyCodeHandler());

        addHandler(server, contextPath+"/monitor/download", new DownloadHandler());
        addHandler(server, contextPath+"/monitor/logquery", new LogQueryHandler());
        addHandler(server, contextPath+"/monitor/redis", new RedisMrgHandler());
        // The rabbit page receives its API address through the variables map under key apiUrl;
        // that address is the route RabbitmqMgrHandler is mounted on below.
        String rabbitapiUrl = contextPath + "/monitor/rabbitmqMgr";
        Map<String, String> rabbitvariables = new HashMap<>();
        rabbitvariables.put("apiUrl", rabbitapiUrl);
        RabbitmqResourceHandler rabbitResourceHandler = new RabbitmqResourceHandler("/bos-monitor/rabbit", contextPath+"/monitor/rabbit", rabbitvariables);
        addHandler(server, contextPath+"/monitor/rabbit", rabbitResourceHandler);
        addHandler(server, contextPath+"/monitor/rabbit/*", rabbitResourceHandler);
        addHandler(server, contextPath+"/monitor/rabbitmqMgr", new RabbitmqMgrHandler());

        FlinkResourceHandler flinkResourceHandler = new FlinkResourceHandler("/bos-monitor/flink",contextPath+"/monitor/algox");
        addHandler(server, contextPath+"/monitor/algox", flinkResourceHandler);
        addHandler(server, contextPath+"/monitor/algox/*", flinkResourceHandler);
        FlinkProxyHandler flinkProxyHandler = new FlinkProxyHandler();
        addHandler(server, contextPath+"/monitor0/algoxfp/", flinkProxyHandler);
        addHandler(server, contextPath+"/monitor0/algoxfp/*", flinkProxyHandler);

        // The trace resource handler is given an empty variables map; the more specific trace API
        // paths registered after it sit under the same /monitor/tc prefix.
        Map<String, String> tracevariables = new HashMap<>();
        TraceResourceHandler traceResourceHandler = new TraceResourceHandler("/bos-monitor/trace", contextPath+"/monitor/tc", tracevariables);
        addHandler(server, contextPath + "/monitor/tc/*", traceResourceHandler);
        addHandler(server, contextPath + "/monitor/tc/traces/*", new TraceHandler("/bos-monitor/trace"));
        addHandler(server, contextPath + "/monitor/tc/api/v1/trace/*", new TraceJsonHandler());
        addHandler(server, contextPath + "/monitor/tc/api/v1/services", new TraceServiceHandler());
        addHandler(server, contextPath + "/monitor/tc/api/v1/spans", new TraceSpanHandler());
        addHandler(server, contextPath + "/monitor/tc/api/v1/traces", new TraceListHandler());

        addHandler(server, contextPath +"/monitor/proxy", new ProxyHandler(true));
        addHandler(server, contextPath +"/monitor/proxy0", new ProxyHandler(false));
        addHandler(server, contextPath +"/monitor/proxy2/*", new ProxyHandler2());


        addHandler(server,contextPath + "/monitor0/systemproperties",new SystemPropHandler());
        addHandler(server,contextPath + "/monitor0/threaddump",new ThreadDumpHandler("/monitor0/threaddump"));
        addHandler(server,contextPath + "/monitor0/threaddumpproxy",new ThreadDumpProxyHandler("/monitor0/threaddumpproxy"));
        addHandler(server,contextPath + "/monitor/newthreaddumpproxy",new NewThreadDumpProxyHandler("/monitor/newthreaddumpproxy"));
        addHandler(server,contextPath + "/monitor/newthreaddump",new NewThreadDumpHandler("/monitor/newthreaddump"));
        addHandler(server,contextPath + "/monitor/newremotethreaddump", new NewRemoteThreadHandler("/monitor/newremotethreaddump"));
        addHandler(server,contextPath + "/monitor/threaddumpall",new ThreadDumpAllHandler("/monitor/threaddumpall"));

        addHandler(server, contextPath + "/monitor0/datasource", new DataSourceHandler());
        addHandler(server,contextPath+"/monitor0/dlock", new DLockHandler("/monitor0/dlock"));
        addHandler(server,contextPath + "/monitor0/speedtest", new SpeedTestHandler("/monitor0/speedtest"));
        // Built once and shared: all three metric page groups below point at this one jmxapi
        // route. With contextPath "/ctx" it is "/ctx/monitor0/jmxapi" and the chart URL is
        // "/ctx/monitor0/charts.json".
        String jmxapiUrl = contextPath + "/monitor0/jmxapi";
        String chartJsonUrl = contextPath + "/monitor0/charts.json";
        // The metric pages are registered even when the Jolokia handler is missing; only the
        // jmxapi route itself is left out.
        if (jolokiaHttpHandler != null) {
            addHandler(server, jmxapiUrl + "/", jolokiaHttpHandler);
        }
        // Each metric group pairs a chart JSON handler with a MetricHandler whose variables carry
        // the jmxapi URL and that group's own chart URL.
        ChartJsonHandler chartHandler = new ChartJsonHandler();
        addHandler(server, chartJsonUrl, chartHandler);
        Map<String, String> variables = new HashMap<>();
        variables.put(JMXAPIURL, jmxapiUrl);
        variables.put(CHARTJSONURL, chartJsonUrl);
        MetricHandler handler = new MetricHandler("/metric", variables,MONITOR_JMX_WEB);
        // The same MetricHandler is mounted under both /monitor0 and /monitor, each as bare path
        // and wildcard.
        addHandler(server, contextPath + "/monitor0/metric", handler);
        addHandler(server, contextPath  + "/monitor0/metric/*", handler);
        addHandler(server, contextPath+"/monitor/metric", handler);
        addHandler(server, contextPath  + "/monitor/metric/*", handler);

        //连接池监控图表
        String connectchartJsonUrl = contextPath + "/monitor0/connectcharts.json";
        // Same layout as the general metric pages, but for the connection-pool charts, which have
        // their own JSON route.
        ConnectPoolChartJsonHandler connectchartHandler = new ConnectPoolChartJsonHandler();
        addHandler(server, connectchartJsonUrl, connectchartHandler);
        Map<String, String> connectvariables = new HashMap<>();
        connectvariables.put(JMXAPIURL, jmxapiUrl);
        connectvariables.put(CHARTJSONURL, connectchartJsonUrl);
        MetricHandler connecthandler = new MetricHandler("/metric-pool", connectvariables,MONITOR_JMX_WEB);
        addHandler(server, contextPath + "/monitor0/metric-pool", connecthandler);
        addHandler(server, contextPath  + "/monitor0/metric-pool/*", connecthandler);
        addHandler(server, contextPath + "/monitor/metric-pool", connecthandler);
        addHandler(server, contextPath  + "/monitor/metric-pool/*", connecthandler);


        //ELK监控图表
        String elkchartJsonUrl = contextPath + "/monitor0/elkcharts.json";
        // ELK charts follow the same pattern with their own JSON route.
        ElkChartJsonHandler elkchartHandler = new ElkChartJsonHandler();
        addHandler(server, elkchartJsonUrl, elkchartHandler);
        Map<String, String> elkvariables = new HashMap<>();
        elkvariables.put(JMXAPIURL, jmxapiUrl);
        elkvariables.put(CHARTJSONURL, elkchartJsonUrl);
        MetricHandler elkhandler = new MetricHandler(contextPath + "/monitor0/metric-elk", elkvariables,MONITOR_JMX_WEB);
        addHandler(server, contextPath + "/monitor0/metric-elk", elkhandler);
        addHandler(server, contextPath  + "/monitor0/metric-elk/*", elkhandler);
        addHandler(server, contextPath + "/monitor/metric-elk", elkhandler);
        addHandler(server, contextPath  + "/monitor/metric-elk/*", elkhandler);

        // The memory-info handler is told its own mounted path, which matches the route it is
        // registered on.
        addHandler(server, contextPath  + "/monitor0/meminfo", new ObjMeminfoHandler("/bos-monitor/meminfo", contextPath + "/monitor0/meminfo"));

        // The server is recorded only after the fixed routes, so later registyHandler calls push
        // onto a fully installed server.
        serverList.add(server);
        // Replays handlers registered before this install, so the order of install and
        // registyHandler calls does not matter.
        if (!contextHandlers.isEmpty()){
            contextHandlers.forEach((k, v) -> {
                addHandler(server, k, v);
            });
        }
    }

    /**
     * Dispatches on the runtime type of server; an object that is none of the three types is
     * ignored with no error.
     */
    private static void addHandler(Object server, String context, HttpHandler handler){
        if (server instanceof MonitorHttpServer){
            ((MonitorHttpServer)server).addHandler(context, handler);
        }else if (server instanceof ServletContextHandler){
            ((ServletContextHandler) server).addServlet(new ServletHolder(new AdapterServlet(handler)), context);
        }else if (server instanceof Context){
            // Tomcat needs a servlet wrapper, so the handler is adapted to an HttpServlet first.
            HttpServlet servlet = new AdapterServlet(handler);
            Wrapper sw = ((Context) server).createWrapper();
            sw.setServlet(servlet);
            // The path doubles as the servlet name, which gives each route its own wrapper within
            // the Context; the mapping added next ties that same path to it.
            sw.setName(context);
            ((Context) server).addChild(sw);

            ((Context) server).addServletMappingDecoded(context, context);
        }
    }
}
