package kd.bos.eye.api.algox;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The eye's page of the AlgoX Flink proxy: the monitor's page behind the eye's login.
 */
public class FlinkProxyApiHandler extends kd.bos.monitor.algox.FlinkProxyHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (AbstractHttpHandler.checkLogin(exchange)) {
            handle0(exchange);
        }
    }
}
