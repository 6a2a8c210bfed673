/*
 * Gathers the JSON thread dumps of all registered nodes into one array. It builds one query from
 * live and threadname, lists the nodes from ZooKeeper in sorted order and calls each node's
 * /monitor/newthreaddump in turn with the proxy header. Each answer is parsed into a map. A node
 * whose call fails contributes its instanceId, ip and error message instead, so one unreachable
 * node does not stop the rest.
 */
package kd.bos.monitor.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.util.HttpClients;
import kd.bos.monitor.util.UriQuery;
import kd.bos.util.JSONUtils;

/**
 * Every node's thread dump as JSON (each node's /monitor/newthreaddump, live and threadname passed
 * on); a node that does not answer gets its error instead.
 */
public class NewThreadDumpProxyHandler extends InnerHandler {
    private static final int READ_TIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

    public NewThreadDumpProxyHandler(String context) {
        super(context);
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
        // threadname arrives decoded from UriQuery and is encoded again here. For example,
        // live=yes and threadname "http pool" give "?live=false&threadname=http+pool".
        String query = "?live=" + ("true".equals(params.get("live")) ? "true" : "false")
                + (params.get("threadname") == null ? ""
                        : "&threadname=" + URLEncoder.encode(params.get("threadname"), StandardCharsets.UTF_8));
        List<Object> result = new ArrayList<>();
        List<NodeInfo> nodes;
        try {
            // A failure to list the nodes fails the whole request, unlike a failure of a single
            // node below.
            nodes = ThreadDumpUtil.getSortedNodeInfos();
        } catch (Exception e) {
            throw new IOException(e);
        }
        Map<String, String> header = Collections.singletonMap(ThreadDumpAllHandler.PROXY_HEADER_KEY,
                ThreadDumpAllHandler.PROXY_HEADER_VALUE);
        for (NodeInfo node : nodes) {
            String url = node.getMonitorUrl(false) + "/monitor/newthreaddump" + query;
            try {
                // The calls run one after another, so the worst case is the node count times (5 s
                // connect plus READ_TIMEOUT s read).
                result.add(JSONUtils.cast(HttpClients.get(url, header, 5000, READ_TIMEOUT * 1000), Map.class));
            } catch (Exception e) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("instanceId", node.getInstanceId());
                error.put("ip", node.getIp());
                // String.valueOf turns a null exception message into the text "null" instead of
                // omitting the field.
                error.put("error", String.valueOf(e.getMessage()));
                result.add(error);
            }
        }
        writeJson(JSONUtils.toString(result), exchange);
    }
}
