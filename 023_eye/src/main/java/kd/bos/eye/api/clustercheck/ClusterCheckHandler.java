/*
 * Calls the heartbeat endpoint of each node that ThreadDumpUtil lists, sending the eye proxy
 * header. For each node it records the app name, the instance id and whether the call succeeded,
 * plus the error message when it did not. The response code is 0 when every node answered, 1 when
 * at least one failed, and -1 when the check itself threw.
 */
package kd.bos.eye.api.clustercheck;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.thread.ThreadDumpUtil;
import kd.bos.monitor.util.HttpClients;
import kd.bos.util.JSONUtils;

/**
 * The cluster's health check (v2): each registered node's heartbeat, alive or not.
 */
public class ClusterCheckHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, String> header = new HashMap<>(1);
            // This is the same proxy header that Grocery sends on its posts.
            header.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
            List<Map<String, Object>> nodes = new ArrayList<>();
            int down = 0;
            for (NodeInfo node : ThreadDumpUtil.getSortedNodeInfos()) {
                Map<String, Object> item = new HashMap<>(4);
                item.put("appName", node.getAppName());
                item.put("instanceId", node.getInstanceId());
                try {
                    // The response body is ignored; a node counts as alive only because this call
                    // returned without an IOException. 3000 and 5000 are the two timeouts handed
                    // to HttpClients.get.
                    HttpClients.get(node.getMonitorUrl(false) + "/monitor/goldeye/heartbeat", header, 3000, 5000);
                    item.put("alive", true);
                } catch (IOException e) {
                    item.put("alive", false);
                    item.put("msg", e.getMessage());
                    down++;
                }
                nodes.add(item);
            }
            // Example: three nodes with one unreachable give down = 1, so the code is 1 and all
            // three items are still in the data.
            response.setCode(down == 0 ? 0 : 1);
            response.setData(nodes);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
