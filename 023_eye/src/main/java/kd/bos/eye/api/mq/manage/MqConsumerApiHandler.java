/*
 * Answers every request, whatever its method, with a JSON ApiResponse of code 0. Its data map
 * holds this node's instance id, a parsed consumerRegister flag, and each system property whose
 * name starts with mq.consumer, copied as text.
 */
package kd.bos.eye.api.mq.manage;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

/**
 * This node's MQ consumers: whether it consumes (mq.consumer.register) and the consumer settings.
 */
public class MqConsumerApiHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> data = new HashMap<>(4);
        data.put("instanceId", Instance.getInstanceId());
        // An absent property counts as true; any value other than true, in any letter case, gives
        // false, so yes gives false. This property also matches the loop below, so the map holds
        // it again under its own name as the raw string.
        data.put("consumerRegister", Boolean.parseBoolean(System.getProperty("mq.consumer.register", "true")));
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("mq.consumer")) {
                data.put(name, System.getProperty(name));
            }
        }
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
