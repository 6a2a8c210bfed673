/*
 * Returns the distinct serviceName values in the span indices as a JSON array. It uses a terms
 * aggregation that fetches no hits, and a search failure becomes a msg object.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.util.JSONUtils;

/**
 * The names of the services (the spans' serviceName) in the span store, as a JSON array.
 */
public class TraceServiceHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        // With size 0 Elasticsearch returns no hits, only the aggregation.
        body.put("size", 0);
        // At most 500 services come back, the ones with the most spans, since a terms aggregation
        // orders by document count.
        body.put("aggs", TraceJsonHandler.termsAgg("services", "serviceName", 500));
        try {
            writeJson(JSONUtils.toString(TraceJsonHandler.bucketKeys(TraceJsonHandler.search(body), "services")), exchange);
        } catch (IOException e) {
            writeJson(JSONUtils.toString(Collections.singletonMap("msg", String.valueOf(e.getMessage()))), exchange);
        }
    }
}
