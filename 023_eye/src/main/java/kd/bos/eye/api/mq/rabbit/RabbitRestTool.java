/*
 * Encodes the user and password as a Basic Authorization header and gets the API path from host
 * and port over plain HTTP.
 */
package kd.bos.eye.api.mq.rabbit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.monitor.util.HttpClients;

/**
 * Calls the RabbitMQ management HTTP API (basic authentication) and gives its JSON text.
 */
public class RabbitRestTool {

    public static String getRestfulResult(String host, int port, String api, String user, String password)
            throws IOException {
        Map<String, String> headers = new HashMap<>(1);
        // The user and password are joined by a colon, taken as UTF-8 and Base64-encoded, so user
        // "a" with password "b" gives "Basic YTpi".
        headers.put("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // The api is appended right after the port, so it must begin with "/".
        return HttpClients.get("http://" + host + ":" + port + api, headers, 5000, 30000);
    }
}
