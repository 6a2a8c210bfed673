package kd.bos.dts.caution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The node's GidCaution of each config key (the DTS consumers all run on the master).
 */
public class GidCautionFactory {
    private static final Map<String, GidCaution> cautions = new ConcurrentHashMap<>();

    public static GidCaution get(String key) {
        return cautions.computeIfAbsent(key, k -> new GidCaution());
    }
}
