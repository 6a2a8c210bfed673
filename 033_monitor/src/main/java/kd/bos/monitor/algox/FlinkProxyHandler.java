package kd.bos.monitor.algox;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.HttpClients;

/**
 * Passes a GET of the AlgoX master's REST API (the path after "/algoxfp/", with the query) to the
 * master's web port on this node (algox.master.webport) and answers its JSON.
 */
public class FlinkProxyHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String port = System.getProperty("algox.master.webport");
        if (port == null || port.isEmpty()) {
            writeJson("{\"code\":1,\"msg\":\"algox.master.webport is not set\"}", exchange);
            return;
        }
        String path = exchange.getRequestURI().getRawPath();
        int pos = path.indexOf("/algoxfp/");
        String query = exchange.getRequestURI().getRawQuery();
        String url = "http://" + MonitorConfig.getNodeInfo().getIp() + ":" + port.trim() + "/"
                + (pos < 0 ? "" : path.substring(pos + "/algoxfp/".length())) + (query == null ? "" : "?" + query);
        try {
            writeJson(HttpClients.get(url, null, 5000, 60000), exchange);
        } catch (IOException e) {
            writeJson("{\"code\":1,\"msg\":\"" + String.valueOf(e.getMessage()).replace("\\", "\\\\").replace("\"", "'") + "\"}", exchange);
        }
    }
}
