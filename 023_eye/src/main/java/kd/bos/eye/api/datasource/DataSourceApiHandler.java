package kd.bos.eye.api.datasource;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The eye's page of this node's data sources: the monitor's page behind the eye's login.
 */
public class DataSourceApiHandler extends kd.bos.monitor.datasource.DataSourceHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (AbstractHttpHandler.checkLogin(exchange)) {
            handle0(exchange);
        }
    }
}
