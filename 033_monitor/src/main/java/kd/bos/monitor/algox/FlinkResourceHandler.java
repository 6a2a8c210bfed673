package kd.bos.monitor.algox;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * The AlgoX cluster pages and their files (classpath folder path) under context.
 */
public class FlinkResourceHandler extends AbstractHttpHandler {
    private final String path;
    private final String context;

    public FlinkResourceHandler(String path, String context) {
        this.path = path;
        this.context = context;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        writeResource(exchange, path, context, null);
    }
}
