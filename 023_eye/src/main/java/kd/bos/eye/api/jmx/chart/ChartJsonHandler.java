package kd.bos.eye.api.jmx.chart;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The eye's page of the JMX chart data: the monitor's page behind the eye's login.
 */
public class ChartJsonHandler extends kd.bos.monitor.jmx.chart.ChartJsonHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (AbstractHttpHandler.checkLogin(exchange)) {
            handle0(exchange);
        }
    }
}
