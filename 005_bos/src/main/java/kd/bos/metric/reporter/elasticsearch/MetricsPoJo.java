package kd.bos.metric.reporter.elasticsearch;

import com.codahale.metrics.Gauge;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;
import kd.bos.instance.Instance;
import kd.bos.util.NetAddressUtils;

/**
 * One reading of the gauges, with the time it was taken and the node that took it.
 */
public class MetricsPoJo extends GovernPoJo {
    private final String type;
    private final long timestamp;
    private final Map<String, Gauge> gauges;

    public MetricsPoJo(String type, long timestamp, Map<String, Gauge> gauges) {
        this.type = type;
        this.timestamp = timestamp;
        this.gauges = gauges;
    }

    /**
     * Each gauge's value under its name (a gauge that fails to read gives null), plus type,
     * timestamp, clusterName, appName, instanceId and ip.
     */
    @Override
    public Map<String, Object> data2map() {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> values = new HashMap<>();
        gauges.forEach((name, gauge) -> {
            Object value;
            try {
                value = gauge.getValue();
            } catch (RuntimeException e) {
                value = null;
            }
            values.put(name, value);
        });
        map.put("type", type);
        map.put("timestamp", timestamp);
        map.put("clusterName", Instance.getClusterName());
        map.put("appName", Instance.getAppName());
        map.put("instanceId", Instance.getInstanceId());
        map.put("ip", NetAddressUtils.getLocalIpAddress());
        map.put("metrics", values);
        return map;
    }
}
