/*
 * Collects each system property whose name starts with temptable or pktemptable, ignoring case,
 * into a TreeMap, so the JSON lists them sorted by name. The reply has code 0 on success, or -1
 * with the message if reading the properties throws.
 */
package kd.bos.eye.api.temptable;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * The temp tables' settings (this node's properties starting with temptable or pktemptable).
 */
public class TempTableHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, String> data = new TreeMap<>();
            for (String name : System.getProperties().stringPropertyNames()) {
                // Both tests are needed because pktemptable does not start with temptable. The
                // lower-casing is only for the test, so TempTable.x and temptable.x both match and
                // stay separate keys under their original names.
                if (name.toLowerCase().startsWith("temptable") || name.toLowerCase().startsWith("pktemptable")) {
                    data.put(name, System.getProperty(name));
                }
            }
            response.setData(data);
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
