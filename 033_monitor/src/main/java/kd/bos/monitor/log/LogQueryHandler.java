package kd.bos.monitor.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.HttpClients;
import kd.bos.monitor.util.UriQuery;
import kd.bos.util.JSONUtils;

/**
 * Searches the cluster's logs in Elasticsearch (monitor.es.url, indices &lt;cluster&gt;-log-*):
 * the page's query string q (Lucene syntax), newest first, size hits (default 50); answers ES's
 * hits as JSON.
 */
public class LogQueryHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
        String esUrl = System.getProperty("monitor.es.url");
        if (esUrl == null || esUrl.isEmpty()) {
            writeJson("{\"code\":1,\"msg\":\"monitor.es.url is not set\"}", exchange);
            return;
        }
        int size = Math.min(Integer.parseInt(params.getOrDefault("size", "50")), 1000);
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("size", size);
        query.put("query", Collections.singletonMap("query_string",
                Collections.singletonMap("query", params.getOrDefault("q", "*"))));
        query.put("sort", Collections.singletonList(Collections.singletonMap("@timestamp",
                Collections.singletonMap("order", "desc"))));
        String index = Instance.getClusterName().toLowerCase() + "-log-*";
        String url = (esUrl.startsWith("http") ? esUrl : "http://" + esUrl) + "/" + index + "/_search?ignore_unavailable=true";
        try {
            writeJson(HttpClients.postjson(url, null, JSONUtils.toString(query), 5000, 60000), exchange);
        } catch (IOException e) {
            writeJson(JSONUtils.toString(Collections.singletonMap("msg", String.valueOf(e.getMessage()))), exchange);
        }
    }
}
