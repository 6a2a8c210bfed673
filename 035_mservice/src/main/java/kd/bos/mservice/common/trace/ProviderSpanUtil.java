/*
 * Brackets an incoming call with tracing spans. start joins the caller's span from the received
 * context and opens a child span. It writes the child's ids back into that context and stores the
 * tracer, parent and child in ThreadTruck. end reads those three back, finishes and reports the
 * spans, and clears the three entries, so end must follow start for the same call.
 */
package kd.bos.mservice.common.trace;

import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.SpanInjector;
import kd.bos.trace.reporter.InnerSpanReporterFactory;
import kd.bos.trace.sampler.NeverSampler;
import kd.bos.util.NetAddressUtils;

public class ProviderSpanUtil {
	/**
	 * ThreadTruck keys shared by start and end; end and the cleanup use the same literal strings.
	 */
	private static final String PROVIDER_PARENT_SPAN = "provider_parentSpan";

	private static final String PROVIDER_CHILD_SPAN = "provider_childSpan";

	private static final String PROVIDER_TRACER = "provider_tracer";

	private static CommonSpanExtractor spanExtractor = new CommonSpanExtractor();

	private static SpanInjector<CommonTraceContext> spanInjector = new CommonSpanInjector();

	private static InnerSpanReporter spanReporter = InnerSpanReporterFactory.getSpanReporter();

	private static String ip = NetAddressUtils.getLocalIpAddress();

	private static boolean isTrace = TraceConfig.isTraceEnable();

	public static void start(CommonTraceContext traceContext, String serviceName, String methodName) {
		InnerSpan childSpan = null;
		try {
			// The tracer is fetched even when tracing is off, but it is only used inside the
			// check.
			InnerTracer tracer = InnerFactory.getTracer();
			if (isTrace) {
				Map<String, String> attachments = traceContext.getAttachments();
				InnerSpan parentSpan = spanExtractor.joinTrace(traceContext);
				boolean skip = "0".equals(attachments.get("X-B3-Sampled"));
				String spanName = "provider(" + ip + ")" + methodName;
				// With a caller span, the child hangs under it and sr is logged on the parent.
				// Without one, a new root span is started, using NeverSampler when the caller sent
				// Sampled=0 so the span is not sampled.
				if (parentSpan != null) {
					childSpan = tracer.createSpan(spanName, parentSpan);
					parentSpan.logEvent("sr");
				} else {
					if (skip)
						childSpan = tracer.createSpan(spanName, NeverSampler.INSTANCE);
					else {
						childSpan = tracer.createSpan(spanName);
					}
					childSpan.logEvent("sr");
				}

				childSpan.tag("service", getServiceName(serviceName));
				// The context's ids now describe the child span, replacing the caller's values.
				spanInjector.inject(childSpan, traceContext);
				setProviderThreadLocal(tracer, parentSpan, childSpan);
			}
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.bOS, new Object[] {"ProviderSpanUtil error:" + e.getMessage()});
		}
	}

	public static void end() {
		if (isTrace) {
			InnerTracer tracer = ThreadTruck.get("provider_tracer") != null
					? (InnerTracer) ThreadTruck.get("provider_tracer")
					: null;

			InnerSpan parentSpan = ThreadTruck.get("provider_parentSpan") != null
					? (InnerSpan) ThreadTruck.get("provider_parentSpan")
					: null;

			InnerSpan childSpan = ThreadTruck.get("provider_childSpan") != null
					? (InnerSpan) ThreadTruck.get("provider_childSpan")
					: null;
			// When a caller span was joined, it gets ss, is stopped and is reported here;
			// otherwise ss goes on the child.
			if (parentSpan != null) {
				parentSpan.logEvent("ss");
				parentSpan.stop();
				spanReporter.report(parentSpan);
			} else if (childSpan != null) {
				childSpan.logEvent("ss");
			}

			if ((childSpan != null) && (tracer != null)) {
				tracer.close(childSpan);
			}
		}
		// Runs even with tracing off, so the entries from this call are not left behind.
		removeProviderThreadLocal();
	}

	private static void setProviderThreadLocal(InnerTracer tracer, InnerSpan parentSpan, InnerSpan childSpan) {
		if (tracer != null) {
			ThreadTruck.put("provider_tracer", tracer);
		}
		if (parentSpan != null) {
			ThreadTruck.put("provider_parentSpan", parentSpan);
		}
		if (childSpan != null)
			ThreadTruck.put("provider_childSpan", childSpan);
	}

	private static void removeProviderThreadLocal() {
		ThreadTruck.remove("provider_tracer");
		ThreadTruck.remove("provider_parentSpan");
		ThreadTruck.remove("provider_childSpan");
	}

	private static String getServiceName(String serviceName) {
		return serviceName.substring(serviceName.lastIndexOf('.') + 1);
	}
}
