/*
 * Monitor HTTP handler that pauses the node through a new ServerManagerImpl and writes a JSON
 * answer whether or not that succeeds.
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
 * Pauses this node's services (ServerManager.pauseServer); answers code 0 and the paused status.
 */
public class PauseServiceHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(2);
        try {
            new ServerManagerImpl().pauseServer();
            response.put("code", 0);
            // Status is read after the pause, so it shows the monitor's paused flag as it then
            // stands.
            response.put("status", Instance.isPausedServiceByMonitor());
        } catch (Exception e) {
            // A failure becomes code -1 with the exception message instead of an error page.
            response.put("code", -1);
            response.put("msg", e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
