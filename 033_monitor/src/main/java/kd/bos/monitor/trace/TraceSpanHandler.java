/*
 * Returns the distinct span names in the span indices as a JSON array. The names are optionally
 * limited to one service by a term query, and at most 1000 come back from the aggregation. A
 * search failure becomes a msg object.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.UriQuery;
import kd.bos.util.JSONUtils;

/**
 * The span names of a service (serviceName) in the span store, as a JSON array.
 */
public class TraceSpanHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("size", 0);
        // Only an absent parameter skips the filter. "serviceName=" yields an empty value from
        // UriQuery and matches only spans whose serviceName is empty.
        if (params.get("serviceName") != null) {
            body.put("query", TraceJsonHandler.term("serviceName", params.get("serviceName")));
        }
        // At most 1000 names come back, those with the most spans.
        body.put("aggs", TraceJsonHandler.termsAgg("spans", "name", 1000));
        try {
            writeJson(JSONUtils.toString(TraceJsonHandler.bucketKeys(TraceJsonHandler.search(body), "spans")), exchange);
        } catch (IOException e) {
            writeJson(JSONUtils.toString(Collections.singletonMap("msg", String.valueOf(e.getMessage()))), exchange);
        }
    }
}
