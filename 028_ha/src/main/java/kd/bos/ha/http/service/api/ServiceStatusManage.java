/*
 * Builds the thread status list by reading JMX attributes for three services. Active and maximum
 * values are passed through as JmxUtils returns them, except the web maximum, which is computed.
 */
package kd.bos.ha.http.service.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.JmxUtils;

public class ServiceStatusManage {
    /**
     * Attribute names read from each MBean: Count for the counters, and Value for the dubbo
     * maximum.
     */
    private static final String COUNT = "Count";
    private static final String VALUE = "Value";
    private static final String DUBBO_MAX = "kd.metrics:name=kd.metrics.dubbo.maxThreads";

    private static final String WEB_TIMEOUTS = "kd.metrics:name=kd.metrics.servletfilter.timeouts";

    private static final String WEB_ERRORS = "kd.metrics:name=kd.metrics.servletfilter.errors";

    private static final String MQ_MAX = "kd.metrics:name=kd.metrics.mq.consumer.Counter";

    private static final String MQ = "kd.metrics:name=kd.metrics.mq.consumer.activeConsumers";

    private static final String DUBBO ="kd.metrics:name=kd.metrics.dubbo.provider.activeRequests";

    private static final String WEB ="kd.metrics:name=kd.metrics.servletfilter.activeRequests";

    private static final String SERVICE_NAME_TAG = "serviceName";

    private static final String ACTIVE_THREAD_TAG = "activeThread";

    private static final String MAX_THREAD_TAG = "maxThread";

        /**
         * Returns a new list of three maps in fixed order (web, mq, dubbo), each holding
         * serviceName, activeThread and maxThread.
         */
        public static List<Map<String,Object>> getServiceStatus(){
            List<Map<String,Object>> list = new ArrayList<>(3);
            //获取webContainer
            HashMap<String, Object> web = new HashMap<>(3);
            web.put(SERVICE_NAME_TAG, "webRequest");
            // 获取活跃线程数
            Object webActive = JmxUtils.getAtt(WEB, COUNT);
            // Stored as returned, with no type check, unlike the sum below.
            web.put(ACTIVE_THREAD_TAG, webActive);

            //获取最大线程数
            Object webError = JmxUtils.getAtt(WEB_ERRORS, COUNT);
            Object webTimeout = JmxUtils.getAtt(WEB_TIMEOUTS, COUNT);

            // The web maximum is not read from JMX. It is the sum of errors, timeouts and active
            // requests, e.g. 2 + 1 + 5 = 8, and it stays 0 unless all three values are Long.
            long max = 0L;
            if (webError instanceof Long &&  webTimeout instanceof Long && webActive instanceof  Long) {
                max = (Long)webError + (Long) webTimeout + (Long) webActive;
            }
            web.put(MAX_THREAD_TAG,max);
            list.add(web);

            // 获取mq container
            HashMap<String, Object> mq = new HashMap<>(3);
            mq.put(SERVICE_NAME_TAG, "mqRequest");
            // 获取活跃线程数
            Object mqActive = JmxUtils.getAtt(MQ, COUNT);
            mq.put(ACTIVE_THREAD_TAG, mqActive);
            //获取最大线程数
            mq.put(MAX_THREAD_TAG, JmxUtils.getAtt(MQ_MAX, COUNT));
            list.add(mq);

            // 获取dubbo线程池
            HashMap<String, Object> dubbo = new HashMap<>(3);
            dubbo.put(SERVICE_NAME_TAG, "dubboRequest");
            // 获取活跃线程数
            Object dubboActive = JmxUtils.getAtt(DUBBO, COUNT);
            dubbo.put(ACTIVE_THREAD_TAG, dubboActive);
            //获取最大线程数
            dubbo.put(MAX_THREAD_TAG, JmxUtils.getAtt(DUBBO_MAX, VALUE));
            list.add(dubbo);
            return list;
        }


}
