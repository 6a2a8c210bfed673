/*
 * Answers with the distinct app names of the nodes that ThreadDumpUtil lists, as JSON inside an
 * ApiResponse. On failure it answers with code -1 and the message.
 */
package kd.bos.eye.api.clustercheck;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.TreeSet;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.thread.ThreadDumpUtil;
import kd.bos.util.JSONUtils;

/**
 * The app names of the cluster's registered nodes.
 */
public class ClusterInfoHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            // A TreeSet drops duplicates and keeps the names sorted, so two nodes of one app
            // appear once. A null app name makes add throw, which ends in code -1.
            TreeSet<String> names = new TreeSet<>();
            for (NodeInfo node : ThreadDumpUtil.getSortedNodeInfos()) {
                names.add(node.getAppName());
            }
            response.setCode(0);
            response.setData(names);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
