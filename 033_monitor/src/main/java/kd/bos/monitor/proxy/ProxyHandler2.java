package kd.bos.monitor.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.thread.ThreadDumpAllHandler;
import kd.bos.monitor.util.HttpClients;

/**
 * Fetches the page named in the path after "/proxy2/" (host:port/path, with the request's query)
 * from that registered monitor node, with the proxy header.
 */
public class ProxyHandler2 extends AbstractHttpHandler {
    private static final int READ_TIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));
    private final String marker;

    public ProxyHandler2() {
        this("/proxy2/");
    }

    protected ProxyHandler2(String marker) {
        this.marker = marker;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        int pos = path.indexOf(marker);
        String query = exchange.getRequestURI().getRawQuery();
        String url = "http://" + path.substring(pos + marker.length()) + (query == null ? "" : "?" + query);
        if (pos < 0 || !ProxyHandler.isNodeUrl(url)) {
            writeHtml("not a registered monitor node: " + ProxyHandler.escape(url), exchange);
            return;
        }
        String response = HttpClients.get(url, Collections.singletonMap(ThreadDumpAllHandler.PROXY_HEADER_KEY,
                ThreadDumpAllHandler.PROXY_HEADER_VALUE), 5000, READ_TIMEOUT * 1000);
        String trimmed = response.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            writeJson(response, exchange);
        } else {
            writeHtml(response, exchange);
        }
    }
}
