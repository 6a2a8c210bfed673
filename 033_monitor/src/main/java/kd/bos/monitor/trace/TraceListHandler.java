/*
 * Lists recent traces with two Elasticsearch searches. The first aggregates over traceId, filtered
 * by the optional service and span names, and ranks traces by their newest timestamp_millis to get
 * up to limit ids. The second fetches the spans of those ids, which are grouped per trace in the
 * ranking's order. Each trace's spans come sorted by begin time.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.UriQuery;
import kd.bos.util.JSONUtils;

/**
 * The latest traces (limit, default 10) with a span of the service serviceName and the name
 * spanName (both optional), each as a JSON array of its spans.
 */
public class TraceListHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
        // limit is capped at 100. A non-numeric value throws NumberFormatException out of handle0,
        // and a negative one is not rejected here.
        int limit = Math.min(Integer.parseInt(params.getOrDefault("limit", "10")), 100);
        List<Object> filters = new ArrayList<>();
        if (params.get("serviceName") != null && !params.get("serviceName").isEmpty()) {
            filters.add(TraceJsonHandler.term("serviceName", params.get("serviceName")));
        }
        if (params.get("spanName") != null && !params.get("spanName").isEmpty()) {
            filters.add(TraceJsonHandler.term("name", params.get("spanName")));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("size", 0);
        // An empty filter list matches every span.
        body.put("query", Collections.singletonMap("bool", Collections.singletonMap("filter", filters)));
        Map<String, Object> terms = new LinkedHashMap<>();
        terms.put("field", "traceId.keyword");
        terms.put("size", limit);
        // Buckets are ordered by the "latest" sub-aggregation, descending, so the trace with the
        // newest span comes first.
        terms.put("order", Collections.singletonMap("latest", "desc"));
        Map<String, Object> agg = new LinkedHashMap<>();
        agg.put("terms", terms);
        agg.put("aggs", Collections.singletonMap("latest", Collections.singletonMap("max", Collections.singletonMap("field", "timestamp_millis"))));
        body.put("aggs", Collections.singletonMap("traces", agg));
        List<Object> ids;
        try {
            ids = TraceJsonHandler.bucketKeys(TraceJsonHandler.search(body), "traces");
        } catch (IOException e) {
            writeJson(JSONUtils.toString(Collections.singletonMap("msg", String.valueOf(e.getMessage()))), exchange);
            return;
        }
        List<Object> traces = new ArrayList<>();
        if (!ids.isEmpty()) {
            Map<String, Object> spansQuery = new LinkedHashMap<>();
            // At most 10000 spans are fetched across all traces, e.g. 100 traces averaging more
            // than 100 spans each lose some.
            spansQuery.put("size", 10000);
            spansQuery.put("query", Collections.singletonMap("terms", Collections.singletonMap("traceId.keyword", ids)));
            Map<Object, List<Map<String, Object>>> byTrace = new LinkedHashMap<>();
            // Seeding the map in id order keeps the newest trace first and gives each id a list
            // even if none of its spans return.
            ids.forEach(id -> byTrace.put(id, new ArrayList<>()));
            for (Map<String, Object> span : TraceJsonHandler.sources(TraceJsonHandler.search(spansQuery))) {
                // A span whose traceId equals no bucket key is dropped.
                List<Map<String, Object>> list = byTrace.get(span.get("traceId"));
                if (list != null) {
                    list.add(span);
                }
            }
            traces.addAll(byTrace.values());
        }
        writeJson(JSONUtils.toString(traces), exchange);
    }
}
