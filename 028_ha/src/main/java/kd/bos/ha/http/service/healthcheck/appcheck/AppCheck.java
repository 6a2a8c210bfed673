/*
 * Looks up a dispatch service for the given app and calls getAppId on AppCheckService through it,
 * returning the result cast to String. A lookup or call failure propagates to the caller.
 */
package kd.bos.ha.http.service.healthcheck.appcheck;

import kd.bos.context.RequestContext;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.trace.util.TraceIdUtil;

public class AppCheck {

    public static String getOneOfInstanceId(String appid){

        RequestContext rc = RequestContext.getOrCreate();
        // A trace id is created only when the current context has none, so an existing trace id is
        // kept.
        if (rc.getTraceId() == null) {
            rc.setTraceId(TraceIdUtil.createTraceIdString());
        }

        DispatchService service = ServiceLookup.lookup(DispatchService.class, appid);
        return (String) service.invoke("kd.bos.ha.http.service.healthcheck.appcheck.AppCheckService", "AppCheckService", "getAppId", new Object[0]);
    }
}
