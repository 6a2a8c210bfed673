package kd.bos.mservice.rpc.dubbo.rpc;

import kd.bos.metric.MetricSystem;

/**
 * Counts the provider's requests per app: the meter kd.metrics.dubbo.request.&lt;group&gt; (the
 * export's group, "all" for services exported without one).
 */
public class RequestStatus {

    private RequestStatus() {
    }

    public static void requestApp(String group) {
        MetricSystem.meter("kd.metrics.dubbo.request." + (group == null ? "all" : group)).mark();
    }
}
