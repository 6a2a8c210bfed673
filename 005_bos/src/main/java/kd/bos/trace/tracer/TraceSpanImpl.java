/*
 * Wraps an inner span, or only a start time when there is none, and keeps a per-thread stack of
 * open spans. Each new span becomes current with the previous current span as its parent, and
 * close restores that parent. Close finishes the inner span, or reports the govern span when there
 * is no inner span, then records the elapsed time per type in TraceStatistics. Spans on a thread
 * must therefore be closed in reverse order of creation.
 */
package kd.bos.trace.tracer;

import java.util.Map;

import kd.bos.context.OperationContext;
import kd.bos.instance.Instance;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.trace.reporter.apicall.APICallReporterProvider;
import kd.bos.trace.reporter.topology.TopologyReporterProvider;

public class TraceSpanImpl implements TraceSpan {
	private static final InnerSpanReporter topologyReporter = TopologyReporterProvider.getInstance();
	private static final InnerSpanReporter apiCallReporter = APICallReporterProvider.getInstance();

	private static ThreadLocal<TraceSpanImpl> tl = new ThreadLocal<>();

	private final long startTimestap;
	private TraceSpanImpl parent = null;
	private InnerSpan span;

	// reported to the topology and api call reporters when there is no inner span
	private InnerSpan governSpan;

	private String type;
	private String name;

	/**
	 * Links into the thread-local stack first, so both the full constructor and createEmpty make
	 * the new span current.
	 */
	private TraceSpanImpl() {
		parent = tl.get();
		tl.set(this);
		startTimestap = System.currentTimeMillis();
	}

	public TraceSpanImpl(String type, String name, boolean isCrossNode) {
		this();
		this.type = type;
		this.name = name;
		span = TracerImpl.getInnerTracer().createSpan(name, isCrossNode);
		span.tag("service", type);

		// The userName tag is added only when the thread truck holds a Map under rcinfo, and appId
		// only when an operation context exists.
		Object rcInfo = ThreadTruck.get("rcinfo");
		OperationContext operationContext = OperationContext.get();
		if (rcInfo instanceof Map) {
			Map<String, String> rcInfoMap = (Map<String, String>) rcInfo;
			span.tag("userName", rcInfoMap.get("userName"));
		}
		if (operationContext != null) {
			span.tag("appId", operationContext.getAppId());
		}
	}

	/**
	 * Produces a span with no inner span: it still becomes current and still feeds TraceStatistics
	 * on close, but its tags and events are dropped.
	 */
	public static TraceSpanImpl createEmpty(String type, String name) {
		TraceSpanImpl span = new TraceSpanImpl();
		span.type = type;
		span.name = name;
		return span;
	}

	public static TraceSpanImpl getCurrent() {
		return tl.get();
	}

	@Override
	public InnerSpan getInnerSpan() {
		return span;
	}

	public InnerSpan getGovernSpan() {
		return governSpan;
	}

	public void setGovernSpan(InnerSpan span) {
		this.governSpan = span;
	}

	@Override
	public void close() {
		if (span != null) {
			// Only a root inner span, one whose parents are null or empty, gets the cluster name
			// tag.
			if (span.getParents() == null || span.getParents().isEmpty()) {
				span.tag("clusterName", Instance.getClusterName());
			}

			// Example: with trace.stack.enable set and the default filter of 1000 ms, a span
			// costing 1500 ms gets a forced stacktrace tag that bypasses the tag configuration.
			if (Boolean.getBoolean("trace.stack.enable")
					&& span.getCost() > Integer.parseInt(System.getProperty("trace.stack.timefilter", "1000"))) {
				addTag("stacktrace", getStackTrace(), true);
			}
			TracerImpl.getInnerTracer().close(span);
		} else if (governSpan != null) {
			topologyReporter.report(governSpan);
			apiCallReporter.report(governSpan);
		}

		tl.set(parent);
		TraceStatistics.statistic(type, System.currentTimeMillis() - startTimestap);
	}

	private String getStackTrace() {
		StringBuilder sb = new StringBuilder();
		Exception e = new Exception();
		StackTraceElement[] stackTraceElements = e.getStackTrace();
		int size = stackTraceElements.length > 50 ? 50 : stackTraceElements.length;
		// Starts at index 2 to skip this method and close, and reads no further than the fiftieth
		// frame.
		for (int i = 2; i < size; i++) {
			sb.append("\tat ").append(stackTraceElements[i]);
		}
		return sb.toString();
	}

	@Override
	public TraceSpan addTag(String key, String value, boolean force) {
		if (span != null && (force || TraceConfig.isTagEnable(type, key))) {
			span.tag(key, value);
		}
		return this;
	}

	@Override
	public TraceSpan logEvent(String event) {
		if (span != null && TraceConfig.isEventEnable(type, event)) {
			span.logEvent(event);
		}
		return this;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getCost() {
		// Without an inner span, the cost is wall-clock milliseconds since construction.
		return span == null ? (int) (System.currentTimeMillis() - startTimestap) : span.getCost();
	}

	@Override
	public void methodInstrumentForThreaddump() {

	}

	@Override
	public long getStartTime() {
		return startTimestap;
	}
}
