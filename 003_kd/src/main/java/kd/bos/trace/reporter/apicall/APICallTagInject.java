package kd.bos.trace.reporter.apicall;

import kd.bos.govern.GovernTag;
import kd.bos.trace.core.InnerSpan;

/**
 * Writes the tags that make a span an API call (APICallReporter reads them): the microservice
 * called, its method, app id and the addresses between which it went.
 */
public class APICallTagInject {
    private APICallTagInject() {
    }

    /**
     * Does nothing for a null span; null values are left out.
     */
    public static void setMserviceTag(InnerSpan span, String cloud, String signature, String type,
            String serviceName, String methodName, String appId) {
        if (span == null) {
            return;
        }
        tag(span, GovernTag.APICall.CLOUD, cloud);
        tag(span, GovernTag.APICall.SIGNATURE, signature);
        tag(span, GovernTag.APICall.TYPE, type);
        tag(span, GovernTag.APICall.SERVICE_NAME, serviceName);
        tag(span, GovernTag.APICall.METHOD_NAME, methodName);
        tag(span, GovernTag.APICall.APP_ID, appId);
    }

    public static void setIp(InnerSpan span, String srcIp, String destIp) {
        if (span == null) {
            return;
        }
        tag(span, GovernTag.APICall.SRC_IP, srcIp);
        tag(span, GovernTag.APICall.DEST_IP, destIp);
    }

    private static void tag(InnerSpan span, String key, String value) {
        if (value != null) {
            span.tag(key, value);
        }
    }
}
