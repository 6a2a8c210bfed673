/*
 * Answers a heartbeat with this node's instance id, app name, current time in epoch milliseconds,
 * and whether the monitor paused its service. The answer carries code 0 and msg success.
 */
package kd.bos.eye.api.healthcheck;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

/**
 * A node's heartbeat: its instance, app and time, and whether the monitor paused it.
 */
public class HeartBeatHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> data = new HashMap<>(4);
        data.put("instanceId", Instance.getInstanceId());
        data.put("appName", Instance.getAppName());
        // The time is read from System.currentTimeMillis on each call, so every answer has a fresh
        // value.
        data.put("time", System.currentTimeMillis());
        data.put("paused", Instance.isPausedServiceByMonitor());
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
