package kd.bos.ha.http.service.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.ha.manager.ServerManagerImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * Stops this node: answers code 0 at once, then (on its own thread) pauses, waits up to timeout
 * seconds (parameter, 30) for running requests and ends the process.
 */
public class StopServiceApiHandler extends AbstractHttpHandler {
    private static final Log logger = LogFactory.getLog(StopServiceApiHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String t = getParams(exchange, false).get("timeout");
        long timeout = (t == null || t.isEmpty() ? 30L : Long.parseLong(t)) * 1000L;
        Map<String, Object> response = new HashMap<>(2);
        response.put("code", 0);
        writeJson(JSONUtils.toString(response), exchange);
        Thread stopper = new Thread(() -> {
            try {
                new ServerManagerImpl().stopServer(timeout);
            } catch (Exception e) {
                logger.error("stop service error", e);
            }
        }, "ha-stop-service");
        stopper.start();
    }
}
