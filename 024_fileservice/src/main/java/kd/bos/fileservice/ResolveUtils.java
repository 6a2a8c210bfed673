package kd.bos.fileservice;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads the file server's JSON replies.
 */
public class ResolveUtils {

    /**
     * The members of a JSON object as text (null stays null); null for blank input.
     */
    public static Map<String, String> resolveJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        JSONObject object = JSON.parseObject(json);
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            map.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
        return map;
    }
}
