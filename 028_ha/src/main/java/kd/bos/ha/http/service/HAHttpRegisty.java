package kd.bos.ha.http.service;

import kd.bos.ha.http.service.healthcheck.HealthCheckK8SHandler;
import kd.bos.monitor.httpserver.MonitorInstaller;

/**
 * Puts the HA pages on the monitor's servers: the k8s health probe at /monitor/k8s/healthcheck.
 */
public class HAHttpRegisty {

    public static void register() {
        HealthCheckK8SHandler handler = new HealthCheckK8SHandler();
        MonitorInstaller.registyHandler("/monitor/k8s/healthcheck", handler);
        MonitorInstaller.registyHandler("/monitor/k8s/healthcheck/", handler);
    }
}
