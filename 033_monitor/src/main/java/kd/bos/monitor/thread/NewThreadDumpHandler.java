package kd.bos.monitor.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.util.UriQuery;
import kd.bos.util.JSONUtils;

/**
 * This node's thread dump as JSON: the node and its threads (id, name, state, stack), filtered by
 * live and threadname as in ThreadDumpHandler.
 */
public class NewThreadDumpHandler extends InnerHandler {

    public NewThreadDumpHandler(String context) {
        super(context);
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
        NodeInfo node = MonitorConfig.getNodeInfo();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("instanceId", node.getInstanceId());
        result.put("appName", node.getAppName());
        result.put("ip", node.getIp());
        result.put("threads", ThreadDumpUtil.dumpList("true".equals(params.get("live")), params.get("threadname")));
        writeJson(JSONUtils.toString(result), exchange);
    }
}
