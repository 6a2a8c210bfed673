/*
 * Answers with this node's info and the cluster's sorted node list, as JSON inside an ApiResponse.
 * If listing the nodes fails, the answer carries code -1 and the exception message.
 */
package kd.bos.eye.api.appinfo;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.monitor.thread.ThreadDumpUtil;
import kd.bos.util.JSONUtils;

/**
 * The eye's home: this node and the cluster's registered nodes.
 */
public class AppInfoApiHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        Map<String, Object> data = new HashMap<>(4);
        // The local node is added before the try, so it is still returned when listing the
        // cluster's nodes throws.
        data.put("node", EyeConfig.getNodeInfo());
        try {
            data.put("nodes", ThreadDumpUtil.getSortedNodeInfos());
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
