package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * The DB settings: this node's settings whose names start with db. or datasource..
 */
public class DbConfigHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> data = new TreeMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            for (String prefix : new String[] { "db.", "datasource." }) {
                if (name.startsWith(prefix)) {
                    data.put(name, System.getProperty(name));
                }
            }
        }
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
