/*
 * Answers with one trace's spans as JSON and holds the Elasticsearch helpers the other trace
 * handlers share. handle0 takes the trace id from the last path segment, builds a term query,
 * sends it through search and turns the hits into a list sorted by begin time with sources. term
 * and termsAgg build query fragments on the .keyword subfields, and bucketKeys reads aggregation
 * results. A failed search is answered with a JSON msg object rather than an HTTP error.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.HttpClients;
import kd.bos.util.JSONUtils;

/**
 * The spans of one trace (the id ends the path) as a JSON array by begin time, read from the span
 * store in Elasticsearch (monitor.es.url, indices trace.sword.es.index, default
 * &lt;cluster&gt;-span-, then *).
 */
public class TraceJsonHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Takes the text after the last '/', e.g. "/monitor/tc/api/trace/abc" gives "abc"; a path
        // ending in '/' gives an empty id.
        String traceId = path.substring(path.lastIndexOf('/') + 1);
        Map<String, Object> body = new LinkedHashMap<>();
        // Hits beyond 1000 are not fetched, so a larger trace is cut off before sorting.
        body.put("size", 1000);
        body.put("query", term("traceId", traceId));
        try {
            writeJson(JSONUtils.toString(sources(search(body))), exchange);
        } catch (IOException e) {
            writeJson(JSONUtils.toString(Collections.singletonMap("msg", String.valueOf(e.getMessage()))), exchange);
        }
    }

    static Map<String, Object> term(String field, Object value) {
        // For example, term("traceId", "abc") gives {"term":{"traceId.keyword":"abc"}}, an exact
        // match on the keyword subfield.
        return Collections.singletonMap("term", Collections.singletonMap(field + ".keyword", value));
    }

    /**
     * ES's answer to the search body over the span indices.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> search(Map<String, Object> body) throws IOException {
        String esUrl = System.getProperty("monitor.es.url");
        if (esUrl == null || esUrl.isEmpty()) {
            throw new IOException("monitor.es.url is not set");
        }
        // The "*" is appended also to a configured index, e.g. cluster "Prod" gives "prod-span-*".
        String index = System.getProperty("trace.sword.es.index", Instance.getClusterName().toLowerCase() + "-span-") + "*";
        String url = (esUrl.startsWith("http") ? esUrl : "http://" + esUrl) + "/" + index + "/_search?ignore_unavailable=true";
        // Uses a 5 s connect and 60 s read timeout; HttpClients turns an error status into an
        // IOException.
        return JSONUtils.cast(HttpClients.postjson(url, null, JSONUtils.toString(body), 5000, 60000), Map.class);
    }

    /**
     * The hits' sources by begin time.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> sources(Map<String, Object> result) {
        List<Map<String, Object>> spans = new ArrayList<>();
        // A result without a hits object gives an empty list.
        Map<String, Object> hits = (Map<String, Object>) result.get("hits");
        if (hits != null) {
            for (Map<String, Object> hit : (List<Map<String, Object>>) hits.get("hits")) {
                spans.add((Map<String, Object>) hit.get("_source"));
            }
        }
        // Spans whose timestamp_millis is missing or not a number count as 0 and so come first.
        spans.sort(Comparator.comparingLong(s -> s.get("timestamp_millis") instanceof Number ? ((Number) s.get("timestamp_millis")).longValue() : 0L));
        return spans;
    }

    /**
     * The keys of a terms aggregation's buckets.
     */
    @SuppressWarnings("unchecked")
    static List<Object> bucketKeys(Map<String, Object> result, String agg) {
        List<Object> keys = new ArrayList<>();
        Map<String, Object> aggs = (Map<String, Object>) result.get("aggregations");
        // A missing aggregation gives an empty list instead of an exception.
        if (aggs != null && aggs.get(agg) != null) {
            for (Map<String, Object> b : (List<Map<String, Object>>) ((Map<String, Object>) aggs.get(agg)).get("buckets")) {
                keys.add(b.get("key"));
            }
        }
        return keys;
    }

    static Map<String, Object> termsAgg(String name, String field, int size) {
        Map<String, Object> terms = new LinkedHashMap<>();
        terms.put("field", field + ".keyword");
        // For example, ("services", "serviceName", 500) gives
        // {"services":{"terms":{"field":"serviceName.keyword","size":500}}}.
        terms.put("size", size);
        return Collections.singletonMap(name, Collections.singletonMap("terms", terms));
    }
}
