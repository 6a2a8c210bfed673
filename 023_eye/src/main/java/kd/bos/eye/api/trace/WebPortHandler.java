/*
 * Replies to each request with a JSON ApiResponse of code 0 whose data is the result of
 * WebPortUtil.getWebPort called with 8080. Nothing is caught here, so a failure in that call
 * propagates out of handle0.
 */
package kd.bos.eye.api.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.WebPortUtil;
import kd.bos.util.JSONUtils;

/**
 * This node's web port (for links to traced requests).
 */
public class WebPortHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setData(WebPortUtil.getWebPort("8080"));
        writeJson(JSONUtils.toString(response), exchange);
    }
}
