/*
 * Reports this node's instance id, whether the monitor has paused its service, and the mservice
 * status, as JSON inside an ApiResponse.
 */
package kd.bos.eye.api.clustercheck;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.MserviceStatusManger;
import kd.bos.util.JSONUtils;

/**
 * This node's service health: its service status as the mservice monitor rates it.
 */
public class ServiceHealthHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        Map<String, Object> data = new HashMap<>(4);
        data.put("instanceId", Instance.getInstanceId());
        data.put("paused", Instance.isPausedServiceByMonitor());
        data.put("status", MserviceStatusManger.getMserviceStatus());
        // There is no try block, so the code is set to 0 unconditionally. An exception from the
        // status calls leaves handle0 instead of becoming code -1.
        response.setCode(0);
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
