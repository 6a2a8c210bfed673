package kd.bos.eye.api.metric;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The eye's page of the metric pages: the monitor's page behind the eye's login.
 */
public class MetricApiHandler extends kd.bos.monitor.metric.MetricHandler {

    public MetricApiHandler(String page, Map<String, String> variables, String resourcePath) {
        super(page, variables, resourcePath);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (AbstractHttpHandler.checkLogin(exchange)) {
            handle0(exchange);
        }
    }
}
