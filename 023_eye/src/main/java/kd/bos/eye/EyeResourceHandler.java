package kd.bos.eye;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * Serves the eye console's files from the classpath folder under the eye's URL (no login: the
 * console logs in through the APIs).
 */
public class EyeResourceHandler implements HttpHandler {
    private final String resourcePath;
    private final String context;

    public EyeResourceHandler(String resourcePath, String context) {
        this.resourcePath = resourcePath;
        this.context = context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        AbstractHttpHandler.writeResource(exchange, resourcePath, context, null);
    }
}
