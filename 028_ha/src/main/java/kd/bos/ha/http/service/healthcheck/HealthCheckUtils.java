package kd.bos.ha.http.service.healthcheck;

import kd.bos.mservice.monitor.MserviceStatusManger;

/**
 * Whether this node can answer requests, as the mservice monitor rates its health.
 */
public class HealthCheckUtils {

    public static boolean canResponse() {
        return MserviceStatusManger.canResponse();
    }
}
