package kd.bos.ha.http.service.healthcheck.appcheck;

import kd.bos.instance.Instance;

/**
 * Answers the k8s probe's app check through the RPC dispatch: the instance that took the call.
 * AppCheck names this class as the factory of the service "AppCheckService", which DispatchService
 * gets by getService.
 */
public class AppCheckService {

    public static AppCheckService getService(String serviceName) {
        return new AppCheckService();
    }

    public String getAppId() {
        return Instance.getInstanceId();
    }
}
