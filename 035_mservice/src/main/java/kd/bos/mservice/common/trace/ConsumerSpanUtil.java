/*
 * Brackets an outgoing call with a tracing span. start opens the span, tags the service, copies
 * its ids into this thread's CommonTraceContext and logs cs. end logs cr and closes the tracer's
 * current span. Both do nothing when tracing was off at class load.
 */
package kd.bos.mservice.common.trace;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.SpanInjector;
import kd.bos.util.NetAddressUtils;

public class ConsumerSpanUtil {
	private static String ip = NetAddressUtils.getLocalIpAddress();

	private static boolean isTrace = TraceConfig.isTraceEnable();

	private static SpanInjector<CommonTraceContext> spanInjector = new CommonSpanInjector();

	public static void start(String serviceName, String methodName, InnerTracer tracer) {
		try {
			if (isTrace) {
				String spanName = "consumer(" + ip + ")" + methodName;
				InnerSpan newSpan = tracer.createSpan(spanName);
				newSpan.tag("service", getServiceName(serviceName));
				spanInjector.inject(newSpan, CommonTraceContext.getContext());
				newSpan.logEvent("cs");
			}
		} catch (Exception e) {
			// Any failure while tracing is rethrown as a KDException, so it fails the call.
			throw new KDException(e, BosErrorCode.bOS, new Object[] {"ConsumerSpanUtil error:" + e.getMessage()});
		}
	}

	public static void end(InnerTracer tracer) {
		if (isTrace) {
			if (tracer.isTracing()) {
				InnerSpan span = tracer.getCurrentSpan();
				span.logEvent("cr");
				tracer.close(span);
			}
		}
	}

	private static String getServiceName(String serviceName) {
		// Keeps the text after the last dot: "a.b.Foo" gives "Foo", and a name with no dot stays
		// whole.
		return serviceName.substring(serviceName.lastIndexOf('.') + 1);
	}
}
