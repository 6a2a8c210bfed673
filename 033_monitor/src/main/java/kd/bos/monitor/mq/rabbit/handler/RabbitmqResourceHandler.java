package kd.bos.monitor.mq.rabbit.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * The RabbitMQ admin page and its files (classpath folder path) under context; {apiUrl} in the
 * page is the admin API's URL.
 */
public class RabbitmqResourceHandler extends AbstractHttpHandler {
    private final String path;
    private final String context;
    private final Map<String, String> variables;

    public RabbitmqResourceHandler(String path, String context, Map<String, String> variables) {
        this.path = path;
        this.context = context;
        this.variables = variables;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        writeResource(exchange, path, context, variables);
    }
}
