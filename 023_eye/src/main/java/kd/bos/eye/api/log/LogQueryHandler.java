package kd.bos.eye.api.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The eye's page of log queries on Elasticsearch: the monitor's page behind the eye's login.
 */
public class LogQueryHandler extends kd.bos.monitor.log.LogQueryHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (AbstractHttpHandler.checkLogin(exchange)) {
            handle0(exchange);
        }
    }
}
