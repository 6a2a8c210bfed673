package kd.bos.ha.http.service.healthcheck.appcheck;

import kd.bos.instance.Instance;

/**
 * Answers the k8s probe's app check through the RPC dispatch: the instance that took the call.
 */
public class AppCheckService {

    public String getAppId() {
        return Instance.getInstanceId();
    }
}
