/*
 * Lists this node's local caches, filtered by the key parameter. When clearRegion is given, it
 * first clears that region using clearType, so the returned list reflects the clear. Failures
 * answer with code -1 and the message.
 */
package kd.bos.eye.api.localcache;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.cache.LocalCacheMonitor;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * This node's local caches (parameter key filters them); with clearRegion (and clearType) clears one first.
 */
public class LocalCacheInfoApiHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, String> params = getParams(exchange, false);
            // The clear runs before the listing; if the clear throws, nothing is listed.
            if (params.get("clearRegion") != null) {
                LocalCacheMonitor.clearCache(params.get("clearRegion"), params.get("clearType"));
            }
            // A missing key is passed to getCaches as null.
            response.setData(LocalCacheMonitor.getCaches(params.get("key")));
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
