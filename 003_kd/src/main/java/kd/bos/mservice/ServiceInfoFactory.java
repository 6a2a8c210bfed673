package kd.bos.mservice;

import kd.bos.mservice.monitor.ServiceInfoManger;

/**
 * Gives the cluster's node list (ServiceInfoManger over {@code <cluster>/runtime/monitor/nodes}).
 */
public class ServiceInfoFactory {

    public static MserviceInfo get() {
        return ServiceInfoManger.getInstance();
    }
}
