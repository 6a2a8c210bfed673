package kd.bos.trace.reporter.topology;

import kd.bos.context.OperationContext;
import kd.bos.govern.GovernTag;
import kd.bos.instance.Instance;
import kd.bos.trace.core.InnerSpan;

/**
 * Writes the topology tags that make a span an edge of the call topology (TopologyReporter reads
 * them): from this app and instance to a component (database, Redis, MQ) at an address.
 */
public class TopologyTagInject {
    private TopologyTagInject() {
    }

    /**
     * Does nothing for a null span.
     */
    public static void setCompentTag(InnerSpan span, String destService, String destComponent, String protocol) {
        if (span == null) {
            return;
        }
        span.tag(GovernTag.Topology.SRC_SERVICE, Instance.getAppName());
        span.tag(GovernTag.Topology.SRC_SERVICE_INSTANCE_ID, Instance.getInstanceId());
        OperationContext oc = OperationContext.get();
        if (oc != null) {
            span.tag(GovernTag.Topology.SRC_APP_ID, oc.getAppId());
        }
        span.tag(GovernTag.Topology.DEST_SERVICE, destService);
        span.tag(GovernTag.Topology.DEST_COMPONENT, destComponent);
        span.tag(GovernTag.Topology.PROTOCOL, protocol);
        span.tag(GovernTag.Topology.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * An edge from this app and instance to the microservice node (app, instance, app id) a call
     * went to; does nothing for a null span.
     */
    public static void setMserviceTag(InnerSpan span, String destService, String protocol, String destInstanceId,
            String destAppId) {
        setCompentTag(span, destService, GovernTag.DestComponent.M_SERVICE, protocol);
        if (span != null) {
            if (destInstanceId != null) {
                span.tag(GovernTag.Topology.DEST_SERVICE_INSTANCE_ID, destInstanceId);
            }
            if (destAppId != null) {
                span.tag(GovernTag.Topology.DEST_APP_ID, destAppId);
            }
        }
    }
}
