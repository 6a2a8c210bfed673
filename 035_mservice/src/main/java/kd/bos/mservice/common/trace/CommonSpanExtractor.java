/*
 * Rebuilds the caller's span from the B3-style attachments that CommonSpanInjector writes, and
 * marks it as remote. It returns null when no trace id is present, so callers start a new trace
 * instead. A Sampled value of "0" makes the span non-exportable.
 */
package kd.bos.mservice.common.trace;

import java.util.Map;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.SpanExtractor;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

public class CommonSpanExtractor implements SpanExtractor<CommonTraceContext> {

	@Override
	public InnerSpan joinTrace(CommonTraceContext carrier) {
		Map<String, String> attachments = carrier.getAttachments();
		if (!attachments.containsKey("X-B3-TraceId")) {
			return null;
		}

		boolean sampleSkip = "0".equals(attachments.get("X-B3-Sampled"));
		String traceIdStr = attachments.get("X-B3-TraceId");
		long traceId = InnerSpan.hexToId(traceIdStr);
		long spanId = InnerSpan.hexToId(attachments.get("X-B3-SpanId"));
		String spanName = attachments.get("X-Span-Name");
		String processId = attachments.get("X-Process-Id");
		String peerService = attachments.get("service");
		// Also records the incoming trace id as current through TraceIdUtil, before the span is
		// built.
		TraceIdUtil.setCurrentTraceId(traceIdStr);
		InnerSpan.SpanBuilder builder = InnerSpan.builder().traceId(traceId).spanId(spanId);
		if (StringUtils.isNotEmpty(processId)) {
			builder.processId(processId);
		}
		if (StringUtils.isNotEmpty(spanName)) {
			builder.name(spanName);
		}
		if (StringUtils.isNotEmpty(peerService)) {
			builder.tag("service", peerService);
		}
		String parentId = attachments.get("X-B3-ParentSpanId");
		// A parent id is set only when present; an empty name, process id or service value above
		// is left off the builder.
		if (parentId != null) {
			builder.parent(InnerSpan.hexToId(parentId));
		}

		builder.remote(true);
		if (sampleSkip) {
			builder.exportable(false);
		}

		return builder.build();
	}
}
