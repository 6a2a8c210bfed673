/*
 * Serves a JSON snapshot of the thread counts for the web, mq and dubbo services, plus the monitor
 * pause flag as status, with code 0 on success.
 */
package kd.bos.ha.http.service.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

/**
 * <pre>
 *      获取jetty、dubbo、mq的线程池检测
 * 返回格式
 * {
 *   "code": 0,
 *   "data": [{
 *     "serviceName": "webRequest",
 *     "maxThread": 56,
 *     "activeThread": 0
 *   }, {
 *     "serviceName": "mqRequest",
 *     "maxThread": 4,
 *     "activeThread": 0
 *   }, {
 *     "serviceName": "dubboRequest",
 *     "maxThread": 1,
 *     "activeThread": 0
 *   }],
 *   "status": false
 * }
 * </pre>
 */
public class ServiceStatusApiHandler extends AbstractHttpHandler{

    @Override
    protected void handle0(HttpExchange httpExchange) throws IOException {
        Map<String, Object> response = new HashMap<>(2);
        try {
            // 直接返回数据
            response.put("code", 0);
            response.put("data", ServiceStatusManage.getServiceStatus());
            response.put("status", Instance.isPausedServiceByMonitor());
        } catch (Exception e) {
            response.put("code",-1);
            response.put("msg", e.getMessage());
        }
        // Reached on both paths, so a JSON body is always written.
        this.writeJson(JSONUtils.toString(response), httpExchange);
    }
}
