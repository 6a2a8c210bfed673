package kd.bos.monitor.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * Serves the login page and its files (classpath folder path) under context, without login.
 */
public class LoginResourceHandler implements HttpHandler {
    private final String path;
    private final String context;

    public LoginResourceHandler(String path, String context) {
        this.path = path;
        this.context = context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        AbstractHttpHandler.writeResource(exchange, path, context, null);
    }
}
