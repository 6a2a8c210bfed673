/*
 * Holds app id, signature and type in final fields; MCReporter sends its data2map, while
 * DBReporter passes the object itself.
 */
package kd.bos.trace.reporter.apicall;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * An API of an app: its signature and type, as kept in t_monitor_api_metadata.
 */
public class APIMetaData extends GovernPoJo {
    private final String appId;
    private final String signature;
    private final String type;

    public APIMetaData(String appId, String signature, String type) {
        this.appId = appId;
        this.signature = signature;
        this.type = type;
    }

    public String getAppId() {
        return appId;
    }

    public String getSignature() {
        return signature;
    }

    public String getType() {
        return type;
    }

    @Override
    public Map<String, Object> data2map() {
        // A fresh map on each call with keys appId, signature and type, so a caller may change it
        // without touching this object.
        Map<String, Object> m = new HashMap<>(4);
        m.put("appId", appId);
        m.put("signature", signature);
        m.put("type", type);
        return m;
    }
}
