/*
 * A static facade that runs XDB operations under a given ExtContext. Each method binds the context
 * on the current thread through setupThread, opens a MetricsCollector, and delegates to the shared
 * XDB instance. On any exception it marks the performance metric as failed, records a call stack
 * labelled with the SQL or operation, and rethrows. The resources close in reverse order: the
 * collector first, then the closer that restores the thread's previous context.
 */
package kd.bos.xdb.ext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDB;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.performance.MetricFlagEnum;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * 扩展XDB API封装：执行SQL异常时记录callstack
 */
public class ExtXDB {
    
    /**
     * Fetched once at class load, and shared by every method here.
     */
    private static XDB xdb = XDB.get();
    
    /**
     * Delegates straight to XDB without binding any context.
     */
    public static QueryTimeout timeout(int timeout) {
        return xdb.timeout(timeout);
    }
    
    /**
     * Does nothing unless performance metrics are enabled. The recorded call stack text is
     * "Execute error: " followed by the label passed in.
     */
    private static void logQueryMetricsCallStack(final MetricsCollector metricsCollector, String errorMsg) {
        if(metricsCollector.isPerformanceMetricEnabled()) {
            final PerformanceMetric metric = metricsCollector.performanceMetric();
            metric.setExecuteError(true);
            metric.setMetricFlag(MetricFlagEnum.executeError);
            metric.logCallStack("Execute error: " + errorMsg);
        }
    }
    
    /**
     * Lets arbitrary work run under the context and metrics. With no SQL to show, the error label
     * is the word "call".
     */
    public static <T> T call(ExtContext extContext, Callable<T> callable) throws Exception {
        try(ExtContext.ExtContextThreadCloser closer = extContext.setupThread()){
            try(MetricsCollector metricsCollector = MetricsCollector.createCollector()){
                // The inner try sits inside the collector's try-with-resources, so the metric is
                // flagged before the collector closes.
                try {
                    return callable.call();
                }catch(Exception e) {
                    logQueryMetricsCallStack(metricsCollector, "call");
                    throw e;
                }
            }
        }
    }
    
    /**
     * The ResultSet is returned after the collector and context closer have run. Rows read later
     * are read after this context binding has ended.
     */
    public static ResultSet query(ExtContext extContext, String querySQL, Object... parameters) throws SQLException {
        try(ExtContext.ExtContextThreadCloser closer = extContext.setupThread()){
            try(final MetricsCollector metricsCollector = MetricsCollector.createCollector()) {
                try {
                    return xdb.query(querySQL, parameters);
                }catch(Exception e) {
                    logQueryMetricsCallStack(metricsCollector, querySQL);
                    throw e;
                }
            }
        }
    }
    
    /**
     * Errors are labelled with the input SQL.
     */
    public static List<SQLInfo> extractSQLs(ExtContext extContext, String sql, Object... parameters) throws SQLException {
        try(ExtContext.ExtContextThreadCloser closer = extContext.setupThread()){
            try(final MetricsCollector metricsCollector = MetricsCollector.createCollector()) {
                try {
                    return xdb.extractSQLs(sql, parameters);
                }catch(Exception e) {
                    logQueryMetricsCallStack(metricsCollector, sql);
                    throw e;
                }
            }
        }
    }
    
    /**
     * Returns XDB's update count unchanged, and labels errors with the update SQL.
     */
    public static int update(ExtContext extContext, String updateSQL, Object... parameters) throws SQLException {
        try(ExtContext.ExtContextThreadCloser closer = extContext.setupThread()){
            try(final MetricsCollector metricsCollector = MetricsCollector.createCollector()) {
                try {
                    return xdb.update(updateSQL, parameters);
                }catch(Exception e) {
                    logQueryMetricsCallStack(metricsCollector, updateSQL);
                    throw e;
                }
            }
        }
    }
    
    /**
     * Labels errors with the SQL passed in and returns XDB's boolean result unchanged.
     */
    public static boolean execute(ExtContext extContext, String sql, Object... parameters) throws SQLException {
        try(ExtContext.ExtContextThreadCloser closer = extContext.setupThread()){
            try(final MetricsCollector metricsCollector = MetricsCollector.createCollector()) {
                try {
                    return xdb.execute(sql, parameters);
                }catch(Exception e) {
                    logQueryMetricsCallStack(metricsCollector, sql);
                    throw e;
                }
            }
        }
    }
    
    /**
     * A single SQL with one parameter array per batch entry. The label holds only the SQL, not the
     * parameters.
     */
    public static int[] executeBatch(ExtContext extContext, String sql, List<Object[]> params) throws SQLException {
        try(ExtContext.ExtContextThreadCloser closer = extContext.setupThread()){
            try(final MetricsCollector metricsCollector = MetricsCollector.createCollector()) {
                try {
                    return xdb.executeBatch(sql, params);
                }catch(Exception e) {
                    logQueryMetricsCallStack(metricsCollector, sql);
                    throw e;
                }
            }
        }
    }
    
    /**
     * Several SQL strings without parameters. The error label is their list form, for example
     * "[sql1, sql2]".
     */
    public static int[] executeBatch(ExtContext extContext, String... sqls) throws SQLException {
        try(ExtContext.ExtContextThreadCloser closer = extContext.setupThread()){
            try(final MetricsCollector metricsCollector = MetricsCollector.createCollector()) {
                try {
                    return xdb.executeBatch(sqls);
                }catch(Exception e) {
                    logQueryMetricsCallStack(metricsCollector, Arrays.asList(sqls).toString());
                    throw e;
                }
            }
        }
    }
    
    /**
     * Errors are labelled with "existTable " followed by the table name.
     */
    public static boolean existTable(ExtContext extContext, String table) throws SQLException {
        try(ExtContext.ExtContextThreadCloser closer = extContext.setupThread()){
            try(final MetricsCollector metricsCollector = MetricsCollector.createCollector()) {
                try {
                    return xdb.existTable(table);
                }catch(Exception e) {
                    logQueryMetricsCallStack(metricsCollector, "existTable " + table);
                    throw e;
                }
            }
        }
    }
    
    /**
     * Errors are labelled with "getExistShardingTables " followed by the table name. The array
     * comes back as XDB returns it.
     */
    public static String[] getExistShardingTables(ExtContext extContext, String table) throws SQLException {
        try(ExtContext.ExtContextThreadCloser closer = extContext.setupThread()){
            try(final MetricsCollector metricsCollector = MetricsCollector.createCollector()) {
                try {
                    return xdb.getExistShardingTables(table);
                }catch(Exception e) {
                    logQueryMetricsCallStack(metricsCollector, "getExistShardingTables " + table);
                    throw e;
                }
            }
        }
    }

}
