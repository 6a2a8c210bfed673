/*
 * Mounts the eye and goldeye monitoring endpoints on a server object passed in as an
 * EyeHttpServer, a MonitorHttpServer, a Jetty ServletContextHandler or a Tomcat Context. The
 * install overloads work out a path prefix and hand it to install0, which builds handler instances
 * and maps each to one or more paths through addHandler. addHandler picks the registration call by
 * the server's runtime type and wraps the handler in an AdapterServlet for servlet containers.
 * Every installed server is remembered, and handlers added through registyHandler are stored, so a
 * late registration reaches servers already installed and earlier registrations are replayed on
 * servers installed later.
 */
package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;

import kd.bos.eye.EyeResourceHandler;
import kd.bos.eye.api.algox.AlgoXNodeCheckHandler;
import kd.bos.eye.api.algox.FlinkProxyApiHandler;
import kd.bos.eye.api.apicall.APICallDetailHandler;
import kd.bos.eye.api.apicall.APICallHandler;
import kd.bos.eye.api.appinfo.AppInfoApiHandler;
import kd.bos.eye.api.armor.APILinkHandler;
import kd.bos.eye.api.armor.DegradeHandler;
import kd.bos.eye.api.armor.FlowHandler;
import kd.bos.eye.api.clustercheck.ClusterCheckHandler;
import kd.bos.eye.api.clustercheck.ClusterInfoHandler;
import kd.bos.eye.api.clustercheck.ServiceHealthHandler;
import kd.bos.eye.api.config.DbConfigHandler;
import kd.bos.eye.api.config.GovernConfigHandler;
import kd.bos.eye.api.config.RpcConfigHandler;
import kd.bos.eye.api.datasource.DataSourceApiHandler;
import kd.bos.eye.api.dlock.DLockApiHandler;
import kd.bos.eye.api.dts.handle.DtsConfigHandel;
import kd.bos.eye.api.dts.handle.DtsExcInfoHanle;
import kd.bos.eye.api.dts.handle.DtsMqHandel;
import kd.bos.eye.api.dts.handle.DtsNodeHandel;
import kd.bos.eye.api.dts.handle.SyncDetailHandel;
import kd.bos.eye.api.healthcheck.HeartBeatHandler;
import kd.bos.eye.api.healthcheck.spi.ClusterHealthCheckHandler;
import kd.bos.eye.api.home.ServiceInstTopologyHandler;
import kd.bos.eye.api.home.TopologyHandler;
import kd.bos.eye.api.jmx.JmxHandler;
import kd.bos.eye.api.jmx.chart.ChartJsonHandler;
import kd.bos.eye.api.jmx.chart.ConnectPoolChartJsonHandler;
import kd.bos.eye.api.localcache.LocalCacheInfoApiHandler;
import kd.bos.eye.api.log.LogQueryHandler;
import kd.bos.eye.api.log.SlowQueryHandler;
import kd.bos.eye.api.login.LoginApiHandler;
import kd.bos.eye.api.login.LoginoutApiHandler;
import kd.bos.eye.api.login.PublicKeyHandler;
import kd.bos.eye.api.login.UserinfoApiHandler;
import kd.bos.eye.api.login.VerifyCodeHandler;
import kd.bos.eye.api.memobj.MemObjInfoApiHandler;
import kd.bos.eye.api.metric.MetricApiHandler;
import kd.bos.eye.api.mq.manage.MqConsumerApiHandler;
import kd.bos.eye.api.mq.rabbit.handler.RabbitmqMgrHandler;
import kd.bos.eye.api.permission.RoleHandler;
import kd.bos.eye.api.permission.UserHandler;
import kd.bos.eye.api.pktemptable.PKTempTableHandler;
import kd.bos.eye.api.redis.RedisMrgHandler;
import kd.bos.eye.api.speedtest.SpeedTestApiHandler;
import kd.bos.eye.api.sysprop.SystemPropApiHandler;
import kd.bos.eye.api.temptable.TempTableHandler;
import kd.bos.eye.api.thirdauth.ThirdAuthHandler;
import kd.bos.eye.api.thread.ThreadDumpApiHandler;
import kd.bos.eye.api.thread.ThreadDumpOutHandler;
import kd.bos.eye.api.top.TopHandler;
import kd.bos.eye.api.trace.TraceHandler;
import kd.bos.eye.api.trace.TraceHandlerV2;
import kd.bos.eye.api.trace.TraceJsonHandler;
import kd.bos.eye.api.trace.TraceListHandler;
import kd.bos.eye.api.trace.TraceResourceHandler;
import kd.bos.eye.api.trace.TraceServiceHandler;
import kd.bos.eye.api.trace.TraceSpanHandler;
import kd.bos.eye.api.trace.WebPortHandler;
import kd.bos.eye.proxy.EyeJmxProxyHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.proxy.EyeProxyHandler2;
import kd.bos.eye.servletadapter.AdapterServlet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.algox.FlinkResourceHandler;
import kd.bos.monitor.httpserver.MonitorHttpServer;
import kd.bos.monitor.httpserver.MonitorInstaller;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jolokia.config.ConfigKey;
import org.jolokia.config.Configuration;
import org.jolokia.jvmagent.handler.JolokiaHttpHandler;

public class EyeInstaller {
    /**
     * Servers passed to install0, in install order; registyHandler walks this list to push new
     * handlers. Both methods that touch it are static synchronized, so they share the class lock
     * and the plain ArrayList is never changed by two threads at once.
     */
    private static List<Object> serverList = new ArrayList<>();
    /**
     * Extra handlers keyed by path, replayed at the end of every install0. A second registration
     * for the same path replaces the stored entry, so only the latest handler for that path is
     * replayed on servers installed afterwards.
     */
    private static Map<String, HttpHandler> contextHandlers = new ConcurrentHashMap<>();
    private final static String MONITOR = "/monitor";
    /**
     * One Jolokia handler shared by every install; it stays null when the static block fails
     * before the constructor assigns it.
     */
    private static JolokiaHttpHandler jolokiaHttpHandler = null;

    private static final Log log = LogFactory.getLog(EyeInstaller.class);

    static {
        try {
            // Reuses the handler MonitorInstaller already built, so a second Jolokia agent is only
            // created when that one is absent.
            jolokiaHttpHandler = MonitorInstaller.jolokiaHttpHandler;
            if (jolokiaHttpHandler == null) {
                // 创建一个jolokia的http处理器
                List<Object> list = new ArrayList<>(4);
                // Configuration takes alternating key and value entries: agent context "/jmx", a
                // policy file loaded from the classpath that restricts JMX access, and agent id
                // "eye".
                list.add(ConfigKey.AGENT_CONTEXT);
                list.add("/jmx");
                list.add(ConfigKey.POLICY_LOCATION);
                // If the restrictions file is missing from the classpath, getResource returns null
                // and toString throws a NullPointerException, which the catch below logs.
                list.add(EyeInstaller.class.getResource("/bos-monitor/jmx/jolokia-restrictions.xml").toString());
                list.add(ConfigKey.AGENT_ID);
                list.add("eye");
                Configuration configuration = new Configuration(list.toArray());
                jolokiaHttpHandler = new JolokiaHttpHandler(configuration);
                // Started here in class initialization, before any install call can mount the
                // handler under the jmxapi path.
                jolokiaHttpHandler.start(false);
            }
        } catch (Exception e) {
            // The error is only logged and not rethrown, so class loading still succeeds and
            // install0 can mount the other endpoints.
            log.error("jolokiaHttpHandler realtime monitor start error", e);
        }
    }

    /**
     * Stores the handler first, then adds it to every server installed so far. Because this method
     * and install0 hold the same class lock, a registration cannot fall between install0 adding a
     * server to serverList and replaying contextHandlers on it, so no server misses a handler.
     */
    public static synchronized void registyHandler(String contextPath, HttpHandler handler) {
        contextHandlers.put(contextPath, handler);
        if (!serverList.isEmpty()) {
            serverList.forEach(v -> addHandler(v, contextPath, handler));
        }
    }

    /**
     * Jetty context with the default prefix, so the eye pages sit under "/monitor/eye/".
     */
    public static void install(ServletContextHandler server) throws IOException {
        install0(server, "/monitor");
    }

    public static void install(ServletContextHandler server, String contextPath) throws IOException {
        // Puts the given prefix in front of "/monitor"; for example "/ierp" gives "/ierp/monitor",
        // and the eye pages land under "/ierp/monitor/eye/".
        install0(server, contextPath + "/monitor");
    }

    // for tomcat context or EyeHttpServer/MonitorHttpServer

    public static void install(Object server) throws IOException {
        // Same default prefix; addHandler decides how to register on the object's runtime type.
        install0(server, "/monitor");
    }

    public static void installIerp(Object server) throws IOException {
        // Uses an empty prefix; installIerp0 does not add the server to serverList, so
        // registyHandler never reaches servers installed this way.
        installIerp0(server, "");
    }

    public static synchronized void installIerp0(Object server, String contextPath) throws IOException {
        // no handlers are registered here
    }

    private static synchronized void install0(Object server, String contextPath) throws IOException {
        // The handler is given the classpath root "/bos-eye/flink" and the URL prefix it is
        // mounted at; the bare path and the wildcard form use the same instance.
        FlinkResourceHandler flinkResourceHandler = new FlinkResourceHandler("/bos-eye/flink", contextPath + "/eye/algox");
        addHandler(server, contextPath + "/eye/algox", flinkResourceHandler);
        addHandler(server, contextPath + "/eye/algox/*", flinkResourceHandler);
        // 代理Flink
        FlinkProxyApiHandler flinkProxyHandler = new FlinkProxyApiHandler();
        // Both the trailing-slash path and its wildcard form route to the one Flink proxy
        // instance.
        addHandler(server, contextPath + "/goldeye/algoxfp/", flinkProxyHandler);
        addHandler(server, contextPath + "/goldeye/algoxfp/*", flinkProxyHandler);
        //验证码
        VerifyCodeHandler verifyCodeHandler = new VerifyCodeHandler();
        addHandler(server, contextPath + "/eye/verifyCode", verifyCodeHandler);


        // eye资源文件
        EyeResourceHandler eyeResourceHandler = new EyeResourceHandler("/bos-eye", contextPath + "/eye");
        addHandler(server, contextPath + "/eye/", eyeResourceHandler);
        addHandler(server, contextPath + "/eye/*", eyeResourceHandler);
        addHandler(server, contextPath + "/eye/home/", new AppInfoApiHandler());
        addHandler(server, contextPath + "/eye/home", new AppInfoApiHandler());
        // The three proxy paths differ only in the constructor flags passed to EyeProxyHandler.
        addHandler(server, contextPath + "/eye/proxy", new EyeProxyHandler(true));
        addHandler(server, contextPath + "/eye/proxy1", new EyeProxyHandler(true, true));
        addHandler(server, contextPath + "/eye/proxy0", new EyeProxyHandler(false));
        addHandler(server, contextPath + "/eye/jmxProxy", new EyeJmxProxyHandler(false));
        addHandler(server, contextPath + "/eye/proxy2/*", new EyeProxyHandler2());
        // Login, public key, third-party auth, logout and user info use static instance fields, so
        // one object serves every installed server, unlike the handlers built per call.
        addHandler(server, contextPath + "/eye/login/", LoginApiHandler.instance);
        addHandler(server, contextPath + "/eye/login", LoginApiHandler.instance);
        addHandler(server, contextPath + "/eye/getPublicKey/", PublicKeyHandler.instance);
        addHandler(server, contextPath + "/eye/getPublicKey", PublicKeyHandler.instance);
        addHandler(server, contextPath + "/eye/thirdauth/", ThirdAuthHandler.instance);
        addHandler(server, contextPath + "/eye/thirdauth", ThirdAuthHandler.instance);
        addHandler(server, contextPath + "/eye/speedtest/", new SpeedTestApiHandler());
        addHandler(server, contextPath + "/eye/speedtest", new SpeedTestApiHandler());
        addHandler(server, contextPath + "/eye/loginout/", LoginoutApiHandler.instance);
        addHandler(server, contextPath + "/eye/loginout", LoginoutApiHandler.instance);
        addHandler(server, contextPath + "/eye/user/info/", UserinfoApiHandler.instance);
        addHandler(server, contextPath + "/eye/user/info", UserinfoApiHandler.instance);
        RedisMrgHandler redisMrgHandler = new RedisMrgHandler();
        addHandler(server, contextPath + "/eye/redis/", redisMrgHandler);
        addHandler(server, contextPath + "/eye/redis", redisMrgHandler);
        // Each DLockApiHandler gets its own path without the context prefix, one per slash form.
        addHandler(server, contextPath + "/eye/dlock/", new DLockApiHandler("/eye/dlock/"));
        addHandler(server, contextPath + "/eye/dlock", new DLockApiHandler("/eye/dlock"));
        addHandler(server, contextPath + "/eye/threaddump/", new ThreadDumpApiHandler());
        addHandler(server, contextPath + "/eye/threaddump", new ThreadDumpApiHandler());
        //日志查询
        LogQueryHandler logQueryHandler = new LogQueryHandler();
        addHandler(server, contextPath + "/eye/logQuery/", logQueryHandler);
        addHandler(server, contextPath + "/eye/logQuery", logQueryHandler);
        //慢日志查询
        SlowQueryHandler slowQueryHandler = new SlowQueryHandler();
        addHandler(server, contextPath + "/eye/slowQuery/", slowQueryHandler);
        addHandler(server, contextPath + "/eye/slowQuery", slowQueryHandler);
        //Mq运维
        RabbitmqMgrHandler rabbitmqMgrHandler = new RabbitmqMgrHandler();
        // Only the path without a trailing slash is mapped for the MQ list.
        addHandler(server, contextPath + "/eye/mqList", rabbitmqMgrHandler);
        //获取线程快照dump
        ThreadDumpOutHandler outHandler = new ThreadDumpOutHandler();
        addHandler(server, contextPath + "/eye/printThreadDump", outHandler);
        // 集群健康检查
        ClusterHealthCheckHandler clusterHealthCheckHandler = new ClusterHealthCheckHandler();
        // Health check paths sit directly under the prefix, outside "/eye" and "/goldeye"; v1, v2
        // and v2/service each have their own handler.
        addHandler(server, contextPath + "/healthcheck/v1", clusterHealthCheckHandler);
        addHandler(server, contextPath + "/healthcheck/v2", new ClusterCheckHandler());
        addHandler(server, contextPath + "/healthcheck/v2/service", new ServiceHealthHandler());
        addHandler(server, contextPath + "/queryAppNames", new ClusterInfoHandler());
        //配置增强
        DbConfigHandler dbConfigHandler = new DbConfigHandler();
        addHandler(server, contextPath + "/eye/config/dbConfig", dbConfigHandler);
        RpcConfigHandler rpcConfigHandler = new RpcConfigHandler();
        addHandler(server, contextPath + "/eye/config/rpcConfig", rpcConfigHandler);
        GovernConfigHandler governConfigHandler = new GovernConfigHandler();
        addHandler(server, contextPath + "/eye/config/governConfig", governConfigHandler);
        // 拓扑
        TopologyHandler topologyHandler = new TopologyHandler();
        addHandler(server, contextPath + "/eye/topology", topologyHandler);
        addHandler(server, contextPath + "/eye/topology/", topologyHandler);
        // APICall
        APICallHandler apiCallHandler = new APICallHandler();
        addHandler(server, contextPath + "/eye/apiCall", apiCallHandler);
        addHandler(server, contextPath + "/eye/apiCall/", apiCallHandler);
        APICallDetailHandler apiCallDetailHandler = new APICallDetailHandler();
        addHandler(server, contextPath + "/eye/apiCallDetail", apiCallDetailHandler);
        addHandler(server, contextPath + "/eye/apiCallDetail/", apiCallDetailHandler);
        // service instance topologyHandler
        ServiceInstTopologyHandler instTopologyHandler = new ServiceInstTopologyHandler();
        addHandler(server, contextPath + "/eye/serviceInstance/topology", instTopologyHandler);
        addHandler(server, contextPath + "/eye/serviceInstance/topology/", instTopologyHandler);
        //流控 轨道图
        APILinkHandler apiLinkHandler = new APILinkHandler();
        addHandler(server, contextPath + "/eye/armor/getApiLinkData", apiLinkHandler);
        // 链路数据流控规则设置
        FlowHandler flowHandler = new FlowHandler();
        addHandler(server, contextPath + "/eye/armor/flow", flowHandler);
        DegradeHandler degradeHandler = new DegradeHandler();
        addHandler(server, contextPath + "/eye/armor/degrade", degradeHandler);

        // Single mapping without a trailing-slash form.
        WebPortHandler webPortHandler = new WebPortHandler();
        addHandler(server, contextPath + "/eye/webPort", webPortHandler);

        // tracing
        Map<String, String> tracevariables = new HashMap<>();
        TraceResourceHandler traceResourceHandler = new TraceResourceHandler("/bos-eye/trd/trace",
                contextPath + "/eye/tc", tracevariables);
        addHandler(server, contextPath + "/eye/tc/*", traceResourceHandler);
        addHandler(server, contextPath + "/eye/tc/traces/*", new TraceHandler("/bos-eye/trd/trace"));// traceDetailPage
        addHandler(server, contextPath + "/eye/tc/api/v1/trace/*", new TraceJsonHandler());
        addHandler(server, contextPath + "/eye/tc/api/v1/services", new TraceServiceHandler());
        addHandler(server, contextPath + "/eye/tc/api/v1/spans", new TraceSpanHandler());
        addHandler(server, contextPath + "/eye/tc/api/v1/traces", new TraceListHandler());
        addHandler(server, contextPath + "/eye/trace/v2", new TraceHandlerV2());

        // 临时表内存追踪
        TempTableHandler tempTableHandler = new TempTableHandler();
        // Two separate temp-table endpoints, one for TempTableHandler and one for
        // PKTempTableHandler, each mapped in both slash forms.
        addHandler(server, contextPath + "/goldeye/temptable", tempTableHandler);
        addHandler(server, contextPath + "/goldeye/temptable/", tempTableHandler);
        // 临时表内存追踪
        PKTempTableHandler pkTempTableHandler = new PKTempTableHandler();
        addHandler(server, contextPath + "/goldeye/pktemptable", pkTempTableHandler);
        addHandler(server, contextPath + "/goldeye/pktemptable/", pkTempTableHandler);

        addHandler(server, contextPath + "/goldeye/datasource/", new DataSourceApiHandler());
        addHandler(server, contextPath + "/goldeye/datasource", new DataSourceApiHandler());

        addHandler(server, contextPath + "/goldeye/systemproperties/", new SystemPropApiHandler());
        addHandler(server, contextPath + "/goldeye/systemproperties", new SystemPropApiHandler());

        addHandler(server, contextPath + "/goldeye/threaddump/", new ThreadDumpApiHandler());
        addHandler(server, contextPath + "/goldeye/threaddump", new ThreadDumpApiHandler());
        // 内存检测代理
        addHandler(server, contextPath + "/goldeye/meminfo/", new MemObjInfoApiHandler());
        addHandler(server, contextPath + "/goldeye/meminfo", new MemObjInfoApiHandler());
        // 本地缓存检测
        addHandler(server, contextPath + "/goldeye/localcacheinfo/", new LocalCacheInfoApiHandler());
        addHandler(server, contextPath + "/goldeye/localcacheinfo", new LocalCacheInfoApiHandler());

        // Mq消费者管理
        addHandler(server, contextPath + "/goldeye/mqconsumermanage/", new MqConsumerApiHandler());
        addHandler(server, contextPath + "/goldeye/mqconsumermanage", new MqConsumerApiHandler());
        // heartbeat
        addHandler(server, contextPath + "/goldeye/heartbeat/", new HeartBeatHandler());
        addHandler(server, contextPath + "/goldeye/heartbeat", new HeartBeatHandler());
        // 节点检测流程是否正常api
        addHandler(server, contextPath + "/goldeye/algoXNodeCheck", new AlgoXNodeCheckHandler());
        // dts配置
        addHandler(server, contextPath + "/goldeye/dtsConfig/", new DtsConfigHandel());
        addHandler(server, contextPath + "/goldeye/dtsConfig", new DtsConfigHandel());
        // dts节点展示
        addHandler(server, contextPath + "/eye/dtsNode/", new DtsNodeHandel());
        addHandler(server, contextPath + "/eye/dtsNode", new DtsNodeHandel());
        // dts mq配置
        addHandler(server, contextPath + "/eye/dtsMq/", new DtsMqHandel());
        addHandler(server, contextPath + "/eye/dtsMq", new DtsMqHandel());
        // dts同步有数据记录
        addHandler(server, contextPath + "/eye/syncDetail/", new SyncDetailHandel());
        addHandler(server, contextPath + "/eye/syncDetail", new SyncDetailHandel());
        // 同步失败信息展示
        addHandler(server, contextPath + "/eye/excInfo/", new DtsExcInfoHanle());
        addHandler(server, contextPath + "/eye/excInfo", new DtsExcInfoHanle());

        // 用户权限管理
        addHandler(server, contextPath + "/eye/permission/user/", new UserHandler());
        addHandler(server, contextPath + "/eye/permission/user", new UserHandler());
        // 角色权限管理
        addHandler(server, contextPath + "/eye/permission/role/", new RoleHandler());
        addHandler(server, contextPath + "/eye/permission/role", new RoleHandler());
        // top命令
        addHandler(server, contextPath + "/goldeye/topCommand", new TopHandler());

        // All three URLs come from the same prefix, so pages served by MetricApiHandler point at
        // endpoints on this same server; for prefix "/monitor", jmxapiUrl is
        // "/monitor/goldeye/jmxapi" and chartJsonUrl is "/monitor/goldeye/charts.json".
        String jmxProxyUrl = contextPath + "/eye/jmxProxy";//代理mbeanserver
        String jmxapiUrl = contextPath + "/goldeye/jmxapi";// jolokia
        String chartJsonUrl = contextPath + "/goldeye/charts.json";// jmx chart数据
        // These URLs go to MetricApiHandler under the keys jmxapiUrl, chartJsonUrl and
        // jmxProxyUrl.
        Map<String, String> variables = new HashMap<>();
        variables.put("jmxapiUrl", jmxapiUrl);
        variables.put("chartJsonUrl", chartJsonUrl);
        variables.put("jmxProxyUrl", jmxProxyUrl);

        // One instance serves the metric pages under both the goldeye and eye paths, each with a
        // wildcard form.
        MetricApiHandler handler = new MetricApiHandler("/metric", variables, "/bos-eye/jmx/web");
        addHandler(server, contextPath + "/goldeye/metric", handler);
        addHandler(server, contextPath + "/goldeye/metric/*", handler);
        addHandler(server, contextPath + "/eye/metric", handler);
        addHandler(server, contextPath + "/eye/metric/*", handler);
        addHandler(server, contextPath + "/eye/metrics", new JmxHandler());

        ChartJsonHandler chartHandler = new ChartJsonHandler();
        // Mapped at the same URL placed in variables, so a page pointed at chartJsonUrl reaches
        // this handler.
        addHandler(server, chartJsonUrl, chartHandler);
        // Jolokia is mounted with a trailing slash, for example "/monitor/goldeye/jmxapi/", using
        // the shared handler from the static block.
        addHandler(server, jmxapiUrl + "/", jolokiaHttpHandler);// jolokia

        String connectchartJsonUrl = contextPath + "/goldeye/connectcharts.json";// jmx chart数据
        ConnectPoolChartJsonHandler connectchartHandler = new ConnectPoolChartJsonHandler();
        addHandler(server, connectchartJsonUrl, connectchartHandler);

        // The server is recorded only after the built-in handlers are mounted, and registered
        // handlers are replayed after them, so a registered handler on a built-in path is always
        // added second.
        serverList.add(server);
        if (!contextHandlers.isEmpty()) {
            contextHandlers.forEach((k, v) -> addHandler(server, k, v));
        }
    }

    /**
     * Picks the registration call by the server's runtime type; an object of any other type is
     * ignored without error. The EyeHttpServer check stands apart from the if/else chain below, so
     * an EyeHttpServer still goes through the MonitorHttpServer and servlet checks.
     */
    private static void addHandler(Object server, String context, HttpHandler handler) {

        // Eye and Monitor servers take the HttpHandler directly, without a servlet adapter.
        if (server instanceof EyeHttpServer) {
            ((EyeHttpServer) server).addHandler(context, handler);
        }
        // The Jetty and Tomcat branches below wrap the handler in an AdapterServlet, since those
        // containers route requests to servlets rather than HttpHandlers.
        if (server instanceof MonitorHttpServer) {
            ((MonitorHttpServer) server).addHandler(context, handler);
        } else if (server instanceof ServletContextHandler) {
            ((ServletContextHandler) server).addServlet(new ServletHolder(new AdapterServlet(handler)),
                    context);
        } else if (server instanceof Context) {
            // Tomcat needs a Wrapper around the servlet, added as a child of the Context, before a
            // URL mapping can refer to it.
            HttpServlet servlet = new AdapterServlet(handler);
            Wrapper sw = ((Context) server).createWrapper();
            sw.setServlet(servlet);
            // The path doubles as the wrapper name, so the mapping call below can find this
            // wrapper by that name.
            sw.setName(context);
            ((Context) server).addChild(sw);
            ((Context) server).addServletMappingDecoded(context, context);
        }
    }

}
