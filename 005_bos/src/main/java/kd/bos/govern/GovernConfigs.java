/*
 * Exposes governance feature switches and reporting limits as static getters over fixed property
 * keys. The trace, breaker, apicall, topology, async-monitor and wait switches come from JVM
 * system properties and default to off. Queue size, batch size, thread count, warning threshold
 * and metadata limit come from ConfigurationUtil with numeric defaults. The four switch key names
 * are public, while the rest stay private behind their getters.
 */
package kd.bos.govern;

import kd.bos.util.ConfigurationUtil;

/**
 * 治理配置文件
 */
public class GovernConfigs {

  //开启调用链
  public static final String GOV_TRACE_ENABLE = "gov.trace.enable";
  //开启治理熔断器
  public static final String GOV_BREAKER_ENABLE = "gov.breaker.enable";
  //开启apicall上报
  public static final String REPORT_APICALL_ENABLE = "gov.apicall.enable";
  //开启topology上报
  public static final String REPORT_TOPOLOGY_ENABLE = "gov.topology.enable";
  //上报队列大小
  private static final String REPORT_QUEUESIZE = "gov.report.queuesize";
  //批量上报条数
  private static final String REPORT_BATCHSIZE = "gov.report.batchsize";
  //api_metadata数据量拦截阀值
  private static final String API_METADATA_CACHE_LIMIT="gov.api.metadata.limit";
  //是否开启上报异步监控
  private static final String REPORT_DEBUG_SYNC = "gov.report.debug.sync";
  //异步上报是否等待
  private static final String WAIT_ENABLE="gov.report.async.wait";
  //上报线程数
  private static final String REPORT_THREAD_NUM = "gov.report.thread.num";
  //上报队列警告阀值
  private static final String REPORT_LOG_WARN_NUM = "gov.report.log.warn.num";


  /**
   * 是否开启apicall上报
   */
  public static boolean getApicallEnable(){
    // Boolean.parseBoolean ignores case, so "TRUE" enables the switch; any other value, including
    // a missing property, gives false.
    return Boolean.parseBoolean(System.getProperty(REPORT_APICALL_ENABLE,"false"));
  }

  /**
   * 是否开启topology上报
   */
  public static boolean getTopologyEnable(){
    return Boolean.parseBoolean(System.getProperty(REPORT_TOPOLOGY_ENABLE,"false"));
  }

  /**
   * 开启熔断器
   */
  public static boolean getBreakerEnable(){
    return Boolean.parseBoolean(System.getProperty(GOV_BREAKER_ENABLE,"false"));
  }


  /**
   * 开启调用链
   */
  public static boolean getTraceEnable(){
    return Boolean.parseBoolean(System.getProperty(GOV_TRACE_ENABLE,"false"));
  }

  /**
   * 开启异步上报监控
   */
  public static boolean getReportDebugSync(){
    return Boolean.parseBoolean(System.getProperty(REPORT_DEBUG_SYNC,"false"));
  }

  /**
   * 上报队列
   */
  public static int getReportQueueSize() {
    return ConfigurationUtil.getInteger(REPORT_QUEUESIZE, 100000);
  }

  /**
   * 获取线程数
   * @return
   */
  public static int getReportThreadNum() {
    int num = ConfigurationUtil.getInteger(REPORT_THREAD_NUM, 2);
    // Caps the count at 5 with no lower bound: a configured 8 gives 5, while 0 or a negative value
    // is returned unchanged.
    return num>5?5:num; //最多为5个
  }

  /**
   * 获取批次大小
   * @return
   */
  public static int getReportBatchSize() {
    return ConfigurationUtil.getInteger(REPORT_BATCHSIZE, 256);
  }

  public static int getReportLogWarnNum() {
    return ConfigurationUtil.getInteger(REPORT_LOG_WARN_NUM,10000);
  }

  public static boolean isWait(){
    // Boolean.getBoolean reads the system property of that name, so the flag is false unless the
    // property is set to "true", ignoring case.
    return Boolean.getBoolean(WAIT_ENABLE);
  }

  public static int getApiMetadataCacheLimit() {
    // Uses the same 100000 default as the report queue size.
    return ConfigurationUtil.getInteger(API_METADATA_CACHE_LIMIT,100000);
  }
}
