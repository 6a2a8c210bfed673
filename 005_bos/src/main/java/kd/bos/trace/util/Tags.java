/*
 * Tag keys for a span's service type and cluster name.
 */
package kd.bos.trace.util;

public class Tags {

    public static final String SPAN_SERVICE_TAG_NAME = "service";

    public static final String SPAN_CLUSTERNAME_TAG_NAME = "clusterName";
}
