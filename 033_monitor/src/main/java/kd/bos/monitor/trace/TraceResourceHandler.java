package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.UrlUtils;

/**
 * The trace pages and their files (classpath folder path) under context; {baseUrl} in a page is
 * the trace home ("/monitor/tc/") and each variable {name} its value.
 */
public class TraceResourceHandler extends AbstractHttpHandler {
    private final String path;
    private final String context;
    private final Map<String, String> variables;

    public TraceResourceHandler(String path, String context, Map<String, String> variables) {
        this.path = path;
        this.context = context;
        this.variables = variables;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> vars = new HashMap<>(variables);
        vars.put("baseUrl", UrlUtils.getHomeUrl(exchange, "tc"));
        writeResource(exchange, path, context, vars);
    }
}
