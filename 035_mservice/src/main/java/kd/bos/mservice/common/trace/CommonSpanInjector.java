/*
 * Writes a span's ids, name, sampling flag, service tag, first parent and process id into a trace
 * context's attachment map; this is the inverse of CommonSpanExtractor.
 */
package kd.bos.mservice.common.trace;

import java.util.Map;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.SpanInjector;

public class CommonSpanInjector implements SpanInjector<CommonTraceContext> {

	@Override
	public void inject(InnerSpan span, CommonTraceContext carrier) {
		Map<String, String> attachments = carrier.getAttachments();
		long traceId = span.getTraceId();
		// Zero ids are left out, but the name, sampled flag, service and process id are put even
		// when they are null.
		if (traceId != 0) {
			attachments.put("X-B3-TraceId", InnerSpan.idToHex(traceId));
		}

		long spanId = span.getSpanId();
		if (spanId != 0) {
			attachments.put("X-B3-SpanId", InnerSpan.idToHex(spanId));
		}

		attachments.put("X-Span-Name", span.getName());
		attachments.put("X-B3-Sampled", span.isExportable() ? "1" : "0");
		attachments.put("service", span.tags().get("service"));
		// Only the first parent is carried, and only when it is non-zero.
		Long parentId = span.getParents().size() > 0 ? span.getParents().get(0) : null;
		if ((parentId != null) && (parentId.longValue() != 0)) {
			attachments.put("X-B3-ParentSpanId", InnerSpan.idToHex(parentId));
		}

		attachments.put("X-Process-Id", span.getProcessId());
	}
}
