package kd.bos.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.util.ThreadLocals;

/**
 * The DB route keys the current request gives to entities (entity name to route key), kept per
 * thread; an RPC call carries them to the provider.
 */
public class CustomRouteMap {
    private static final ThreadLocal<Map<String, String>> routeMap = ThreadLocals.create(HashMap::new);

    private CustomRouteMap() {
    }

    public static Map<String, String> getRouteMap() {
        return routeMap.get();
    }

    public static void setDBRouteKey(String entityName, String routeKey) {
        routeMap.get().put(entityName, routeKey);
    }
}
