/*
 * Monitor HTTP handler that returns a paused node to service through a new ServerManagerImpl, then
 * writes code and paused status as JSON.
 */
package kd.bos.ha.http.service.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.ha.manager.ServerManagerImpl;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

/**
 * Puts a paused node back in service (ServerManager.reuseServer); answers code 0 and the paused status.
 */
public class ReuseServiceApiHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(2);
        // No catch here: if reuseServer throws, handle0 leaves before any JSON is written.
        new ServerManagerImpl().reuseServer();
        response.put("code", 0);
        response.put("status", Instance.isPausedServiceByMonitor());
        writeJson(JSONUtils.toString(response), exchange);
    }
}
