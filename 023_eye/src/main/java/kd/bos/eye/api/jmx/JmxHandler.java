/*
 * Serves the monitoring page's metric requests over the embedded HTTP server. On the first load or
 * a history request, it returns stored metrics from the configured storage plus a status list of
 * instances. Otherwise it splits the requested ip-metric names into two groups. Names for this
 * host are read through JMXRealtimeProvider. Names for other hosts are fetched in parallel from
 * each remote instance's monitor port at the same path. Both results are merged into one
 * ApiResponse with code 0.
 */
package kd.bos.eye.api.jmx;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.eye.api.armor.Grocery;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.instance.Instance;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;

public class JmxHandler extends AbstractHttpHandler {
    private static final String LOCAL_IP = NetAddressUtils.getLocalIpAddress();
    /**
     * The backend comes from a system property, defaults to elasticsearch, and is resolved once
     * when the class loads.
     */
    private static final StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch"));
    private static final Storage storage = StorageFactory.getStorage(storageType);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // 第一次打开页面加载历史存储的监控数据和本地实时数据
        Map<String, Object> params = ExchangeVueUtils.parseJsonFromPost(exchange, Map.class);
        JSONObject retData = new JSONObject();
        // Both flags must be present as booleans in the posted JSON. A missing one unboxes null
        // and throws NullPointerException.
        boolean history = (boolean) params.get("history");
        boolean init = (boolean) params.get("init");
        if (init || history) {
            JSONObject jsonObject = storage.queryMetrics(params);
            JSONObject instanceList = jsonObject.getJSONObject("instanceList");
            List<JSONObject> instanceStatus = getInstanceStatus(instanceList);
            retData.put("instanceStatus", instanceStatus);
            // getInstanceStatus has already added live entries to the same instanceList object, so
            // the copied instanceList includes them too.
            retData.putAll(jsonObject);
        } else {
            List<String> metrics = (List<String>) params.get("metrics");
            Map<String, List<String>> listMap = new HashMap<>(32);
            List<String> localMetrics = new ArrayList<>(8);
            for (String metric : metrics) {
                try {
                    String[] parts = metric.split("-");
                    String ip = parts[0];
                    if (ip.equals(LOCAL_IP)) {
                        localMetrics.add(parts[1]);
                        continue;
                    }
                    if (listMap.containsKey(ip)) {
                        listMap.get(ip).add(metric);
                    } else {
                        List<String> ipMetrics = new ArrayList<>(8);
                        ipMetrics.add(metric);
                        listMap.put(ip, ipMetrics);
                    }
                } catch (Exception ignored) {}
            }
            JSONObject metricsData = JMXRealtimeProvider.getMetrics(localMetrics);
            String rawPath = exchange.getRequestURI().getRawPath();
            // The path without its leading slash is reused, so each remote instance is asked at
            // the same endpoint.
            JSONObject remoteMetrics = getRemoteMetrics(listMap, params, rawPath.substring(1));
            retData.putAll(metricsData);
            retData.putAll(remoteMetrics);
        }
        ApiResponse<Object> apiResponse = new ApiResponse<>();
        apiResponse.setData(retData);
        apiResponse.setCode(0);
        writeJson(JSONUtils.toString(apiResponse), exchange);
    }

    /**
     * Fans out one asynchronous POST per matching remote instance and waits at most five seconds.
     * Results that arrive later are absent from the returned copy. A failed request records its
     * message under the host address in place of data.
     */
    private JSONObject getRemoteMetrics(Map<String, List<String>> metricsByIp, Map<String, Object> originalParam, String url) {
        JSONObject ret = new JSONObject();
        String instanceId = Instance.getInstanceId();
        try {
            List<ServiceInfo> serviceList = ServiceInfoFactory.get().getServiceList();
            // One count per remote instance that gets a task. A task counts down in finally, so a
            // failed request still releases the wait.
            int taskCount = 0;
            for (ServiceInfo serviceInfo : serviceList) {
                // Uses the same test as the submit loop below, so the latch reaches zero exactly
                // when every submitted task finishes. This instance is skipped by id even when it
                // shares an address.
                if (metricsByIp.containsKey(serviceInfo.getIp()) && !instanceId.equals(serviceInfo.getInstanceId())) {
                    taskCount++;
                }
            }
            CountDownLatch latch = new CountDownLatch(taskCount);
            for (ServiceInfo serviceInfo : serviceList) {
                String ip = serviceInfo.getIp();
                if (metricsByIp.containsKey(ip) && !instanceId.equals(serviceInfo.getInstanceId())) {
                    // 每个远程实例使用独立的请求参数，避免异步任务读取到其他实例的指标
                    Map<String, Object> requestParam = new HashMap<>(originalParam);
                    // Copying the original map keeps init and history false, so the remote handler
                    // takes the realtime branch. Only metrics is replaced.
                    requestParam.put("metrics", metricsByIp.get(ip));
                    ThreadPools.executeOnce("getMetrics", () -> {
                        try {
                            String result = Grocery.httpPost(ip, Integer.parseInt(serviceInfo.getMonitorPort()), JSONUtils.toString(requestParam), url);
                            JSONObject jsonObject = JSONObject.parseObject(result);
                            JSONObject data = jsonObject.getJSONObject("data");
                            synchronized (ret) {
                                ret.putAll(data);
                            }
                        } catch (Exception e1) {
                            synchronized (ret) {
                                ret.put(ip, e1.getMessage());
                            }
                        } finally {
                            latch.countDown();
                        }
                    });
                }
            }
            // The return value is ignored: on timeout the method goes on with whatever has been
            // merged so far.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            synchronized (ret) {
                ret.put("errorMessage", e.getMessage());
            }
        }
        synchronized (ret) {
            // The copy is made under the lock, so tasks still running after the timeout cannot
            // change the object handed back.
            return new JSONObject(new HashMap<>(ret));
        }
    }

    /**
     * Marks every registered service as live in the given map, using the key appName, a line
     * break, then ip. This overwrites any stored status for the same key, while keys that exist
     * only in storage keep their stored status. Each entry then becomes a row with id, label, ip,
     * appName and status, taken from the two halves of the key.
     */
    private List<JSONObject> getInstanceStatus(JSONObject instanceMap) {
        List<ServiceInfo> serviceList = ServiceInfoFactory.get().getServiceList();
        for (ServiceInfo serviceInfo : serviceList) {
            String ip = serviceInfo.getIp();
            String appName = serviceInfo.getAppName();
            String key = appName + "\n" + ip;
            instanceMap.put(key, "live");
        }
        List<JSONObject> list = new ArrayList<>(16);
        Iterator<Map.Entry<String, Object>> iterator = instanceMap.entrySet().iterator();
        while (iterator.hasNext()) {
            JSONObject item = new JSONObject();
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            String[] split = key.split("\n");
            item.put("id", key);
            item.put("label", key);
            item.put("ip", split[1]);
            item.put("appName", split[0]);
            item.put("status", next.getValue());
            list.add(item);
        }
        return list;
    }

}
