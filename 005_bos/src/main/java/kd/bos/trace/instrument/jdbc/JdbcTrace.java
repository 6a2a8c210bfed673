/*
 * Instruments JDBC statements with a before/after pair of calls made on the same thread.
 * executeBefore opens a trace span and a memory span and starts a timer whose context is parked in
 * ThreadTruck. executeAfter closes the memory span, resolves the KDConnection, writes slow-SQL
 * logs and topology tags, closes the trace span, and then stops the timer to mark one
 * slow-execution meter. The database host and port are parsed from the connection URL and cached
 * per URL.
 */
package kd.bos.trace.instrument.jdbc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.govern.GovernConfigs;
import kd.bos.ksql.DbType;
import kd.bos.ksql.shell.KDConnection;
import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.slowlog.SlowLogger;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.trace.tracer.SlowConfig;
import kd.bos.trace.tracer.TraceSpanImpl;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * jdbc执行跟踪工具
 *
 */
public class JdbcTrace {


    private static final Pattern PATTERN_DB_URL = Pattern.compile("([@|/])(\\w{1,30}(\\.)?){1,6}:(\\d+)");

    /**
     * Caches the host:port parsed from each connection URL, so the regex runs once per distinct
     * URL that matches.
     */
    private static Map<String, String> urlMap = new ConcurrentHashMap<>(8);
    private static Logger logger = LoggerFactory.getLogger(JdbcTrace.class);
    /**
     * Shared timer for all SQL executions; its Mean and Max are the attributes read by
     * ElasticSearchReporter's custom gauges.
     */
    private static Timer timer = MetricSystem.timer("kd.metrics.sql.execute");

    private static String contextKey = "jdbc.timer.context";

    private static Meter second1 = MetricSystem.meter("kd.metrics.sql.execute.slow1second");
    private static Meter second5 = MetricSystem.meter("kd.metrics.sql.execute.slow5second");
    private static Meter second10 = MetricSystem.meter("kd.metrics.sql.execute.slow10second");
    private static Meter second30 = MetricSystem.meter("kd.metrics.sql.execute.slow30second");
    private static Meter second60 = MetricSystem.meter("kd.metrics.sql.execute.slow60second");

    /**
     * Holds {sql, connection} for the last distinct statement on this thread; outputSlowLogger
     * uses it to show the previous SQL.
     */
    private static ThreadLocal<Object[]> thPreviousSQL = ThreadLocals.create();//用于保存当前线程上一次或最后一次执行的SQL

    private static Class<?> kdconnectionCls;

    static {
        try {
            // A failed lookup throws from the static initializer, so the class cannot be
            // initialised and every JdbcTrace call fails.
            kdconnectionCls = Class.forName("kd.bos.ksql.shell.KDConnection");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }



    /**
     * Must run on the same thread before executeAfter, which closes the spans created here and
     * reads the timer context stored under contextKey.
     */
    public static void executeBefore(String sql, String method) {
        TraceSpan traceSpan = Tracer.create("jdbc", method, true);
        traceSpan.addTag("sql", sql, false);

        MemSpanTrace memSpan = MemSpanTrace.create("jdbc", method);
        memSpan.addTag("sql", sql);

        Timer.Context context = timer.time();
        ThreadTruck.put(contextKey, context);
    }

    /**
     * Every step after the memory span is inside one try block, so any exception, including a null
     * con failing at unwrap, skips the remaining steps and is only logged as a warning.
     */
    public static void executeAfter(String sql, Throwable error, Connection con) {
        MemSpanTrace span = MemSpanTrace.getCurrent();
        if (span != null) {
            span.close();
        }
        try {
            KDConnection kdConnection;
            // Connection pools may hand out wrappers, so anything that is not directly a
            // KDConnection is unwrapped to that class.
            if (con instanceof KDConnection) {
                kdConnection = (KDConnection) con;
            } else {
                kdConnection = (KDConnection) con.unwrap(kdconnectionCls);
            }
            if (sql != null) {
                // The slow-log check must run while the trace span is still current, because it
                // reads that span's cost and tags it.
                outputSlowLogger(kdConnection, sql);

            }
            setComponentTag(kdConnection);
            if (error != null) {
                Tracer.addTag("exception", error.getMessage(), true);
            }
            // The span is closed only after the SQL, component and exception tags are added, so
            // they land on this span.
            TraceSpan traceSpan = TraceSpanImpl.getCurrent();
            if (traceSpan != null) {
                traceSpan.close();
            }

            Timer.Context context = (Timer.Context) ThreadTruck.get(contextKey);
            if (context != null) {
                long elapse = context.stop();
                // Checked from the largest threshold down so only one meter is marked; for example
                // an elapsed value of 7000000 is above 5000000 but not 10000000, so only second5
                // is marked.
                if (elapse > 60000000L) {
                    second60.mark();
                } else if (elapse > 30000000L) {
                    second30.mark();
                } else if (elapse > 10000000L) {
                    second10.mark();
                } else if (elapse > 5000000L) {
                    second5.mark();
                } else if (elapse > 1000000L) {
                    second1.mark();
                }
            }

        } catch (Exception e) {
            logger.warn("JdbcTrace.executeAfter error:" + e);
        }

    }


    /**
     * Tags the current span with the SQL and writes a slow log with a stack trace when the
     * statement is slow or matches a configured keyword.
     */
    private static void outputSlowLogger(Connection con, String sql) {

        boolean same = false;
        String preSQL = null;
        Object[] pres = thPreviousSQL.get();
        // The previous SQL is used only when it ran on this same connection; when the same
        // statement repeats, the stored pair is left unchanged.
        if (pres != null && con == pres[1]) {
            preSQL = (String) pres[0];
            if (sql.equals(preSQL)) {
                same = true;
            }
        }

        if (!same) {
            thPreviousSQL.set(new Object[]{sql, con});
        }
        int cost = 0;
        TraceSpan span = TraceSpanImpl.getCurrent();
        if (span != null) {
            cost = span.getCost();
        }

        // Forced when the span cost exceeds the configured jdbc slow time, or when the
        // trace.sql.outstack.key property, trimmed and lower-cased, occurs in the lower-cased SQL.
        boolean force = cost > SlowConfig.getSlowTime("jdbc");
        if (!force) {
            String filterSqlKey = System.getProperty("trace.sql.outstack.key");
            if (filterSqlKey != null) {
                filterSqlKey = filterSqlKey.trim().toLowerCase();
                if (filterSqlKey.length() > 0 && sql.toLowerCase().indexOf(filterSqlKey) != -1) {
                    force = true;
                }
            }
        }
        Tracer.addTag("sql", sql, force);
        outStack(force, sql, preSQL, cost);

    }

    private static void outStack(boolean force, String sql, String preSQL, int cost) {

        if (force) {
            //打印超长SQL错误日志
            StringWriter stack = new StringWriter();
            new Exception("Slow SQL trace").printStackTrace(new PrintWriter(stack));

            // A non-numeric property makes parseInt throw, which reaches executeAfter's catch; a
            // 5000-character SQL with the default 4096 keeps 4093 characters plus "...", giving
            // exactly 4096.
            int slqMaxLength = Integer.parseInt(System.getProperty("trace.sql.slowlogger.max_length", "4096"));
            if (sql.length() > slqMaxLength) {
                sql = sql.substring(0, slqMaxLength - 3) + "...";
            }
            SlowLogger.log(
                    "SlowLogger-JDBC: sql cost " + cost + "ms," + "\r\n" + "SQL: " + sql
                            + ("\r\n" + "PreviousSQL: " + (preSQL == null ? "NONE" : preSQL)) + "\r\n" + stack,
                    "SlowLogger", cost);
        }
    }

    private static void setComponentTag(Connection con) {
        try {
            // With topology off, nothing is tagged; the cast holds because executeAfter passes the
            // already unwrapped connection.
            if (GovernConfigs.getTopologyEnable()) {
                KDConnection kdConnection = (KDConnection) con;
                String dbType = DbType.getName(kdConnection.getDbType());
                // 获取db所在ip端口
                String ipAndPort = getIpFromUrl(kdConnection.traceInfo().originalUrl);
                TopologyTagInject.setCompentTag(Tracer.getCurrentSpan().getInnerSpan(), ipAndPort, dbType, "db");

            }
        } catch (Exception e) {
            logger.warn("JdbcTrace.setComponentTag error:" + e, e);
        }
    }

    private static String getIpFromUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        // A blank URL gives null without a cache lookup.
        String parseUrl = urlMap.get(url);
        if (null != parseUrl) {
            return parseUrl;
        }
        Matcher m = PATTERN_DB_URL.matcher(url);
        if (m.find()) {
            // Strips the leading separator, so "@dbhost:1521" is stored as "dbhost:1521".
            parseUrl = m.group().replace("@", "").replace("/", "");
            urlMap.put(url, parseUrl);
            return parseUrl;
        }
        // URLs with no match are not cached, so they are parsed again on each call.
        return null;
    }
}
