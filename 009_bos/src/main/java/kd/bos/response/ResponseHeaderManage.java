package kd.bos.response;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.util.ThreadLocals;

/**
 * The headers the current request's work adds to its web response (services called for it send
 * theirs back with their results). Kept per thread and dropped when the unit of work ends.
 */
public class ResponseHeaderManage {
    private static final ThreadLocal<Map<String, String>> headers = ThreadLocals.create(LinkedHashMap::new);

    private ResponseHeaderManage() {
    }

    public static Map<String, String> getHeaders() {
        return headers.get();
    }

    public static void merge(ResponseHeader header) {
        if (header != null) {
            headers.get().putAll(header.getHeaders());
        }
    }
}
