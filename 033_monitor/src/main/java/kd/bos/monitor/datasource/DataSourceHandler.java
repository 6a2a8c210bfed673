package kd.bos.monitor.datasource;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.UriQuery;

/**
 * The state of this node's data source pools (DataSourceFactory.dumpStatus; detail=true for each
 * pool's details).
 */
public class DataSourceHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
        String status = DataSourceFactory.dumpStatus("true".equals(params.get("detail")));
        writeHtml("<html><head><title>Data sources</title></head><body><pre>"
                + String.valueOf(status).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</pre></body></html>", exchange);
    }
}
