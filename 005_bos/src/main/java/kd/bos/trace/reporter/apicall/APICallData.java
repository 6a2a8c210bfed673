package kd.bos.trace.reporter.apicall;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * One API call as the APICall.* tags of its span tell it, with the span's time.
 */
public class APICallData extends GovernPoJo {
    private static final String PREFIX = "APICall.";
    private static final String COLLECTION_TIME = "collectionTime";

    private final Map<String, Object> data = new HashMap<>();

    /**
     * Takes every APICall.* tag under its name without the prefix ("APICall.serviceName" gives
     * "serviceName"; collectionTime as a number), plus durationMicros.
     */
    public APICallData(Map<String, String> tags, long durationMicros) {
        tags.forEach((k, v) -> {
            if (k.startsWith(PREFIX)) {
                data.put(k.substring(PREFIX.length()), v);
            }
        });
        // the collection time goes as a number, which the monitor's range queries and sorts need
        Object time = data.get(COLLECTION_TIME);
        if (time instanceof String && ((String) time).matches("\\d+")) {
            data.put(COLLECTION_TIME, Long.valueOf((String) time));
        }
        data.put("durationMicros", durationMicros);
    }

    @Override
    public Map<String, Object> data2map() {
        return new HashMap<>(data);
    }
}
