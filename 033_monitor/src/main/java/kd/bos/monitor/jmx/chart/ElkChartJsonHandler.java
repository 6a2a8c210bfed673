package kd.bos.monitor.jmx.chart;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * The chart definitions of the metric page (/bos-monitor/jmx/web/elkcharts.json): per chart a title
 * and the MBean attributes (Jolokia read requests) it draws.
 */
public class ElkChartJsonHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        writeResource(exchange, "/bos-monitor/jmx/web", exchange.getRequestURI().getPath().replace("/elkcharts.json", ""), null);
    }
}
