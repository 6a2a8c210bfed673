package kd.bos.govern;

import java.util.Map;

/**
 * A piece of governance data (topology edge, API call, span, metrics) in the form a storage
 * reporter writes: data2map.
 */
public abstract class GovernPoJo {
    public abstract Map<String, Object> data2map();
}
