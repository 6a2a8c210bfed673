package kd.bos.monitor.metric;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * The metric charts page (index.html of the classpath folder resourcePath) and its files, at the
 * path that ends with page; {jmxapiUrl} and {chartJsonUrl} in the page are the Jolokia and chart
 * definition URLs.
 */
public class MetricHandler extends AbstractHttpHandler {
    private final String page;
    private final Map<String, String> variables;
    private final String resourcePath;

    public MetricHandler(String page, Map<String, String> variables, String resourcePath) {
        this.page = page;
        this.variables = variables;
        this.resourcePath = resourcePath;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int pos = path.lastIndexOf(page.substring(page.lastIndexOf('/')));
        String context = pos < 0 ? path : path.substring(0, pos + page.length() - page.lastIndexOf('/'));
        writeResource(exchange, resourcePath, context, variables);
    }
}
