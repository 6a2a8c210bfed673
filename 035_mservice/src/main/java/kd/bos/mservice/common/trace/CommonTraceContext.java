/*
 * Holds a map of string attachments, one context per thread through a ThreadLocal that creates an
 * empty context on the first getContext. The injector and extractor read and write getAttachments
 * directly, so their changes land in the live map.
 */
package kd.bos.mservice.common.trace;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CommonTraceContext implements Serializable {

	private static final long serialVersionUID = 4080417205308538389L;

	private static final ThreadLocal<CommonTraceContext> TRACE_LOCAL = new ThreadLocal<CommonTraceContext>() {
		@Override
		protected CommonTraceContext initialValue() {
			return new CommonTraceContext();
		}
	};

	private final Map<String, String> attachments = new HashMap<>();

	public static CommonTraceContext getContext() {
		return TRACE_LOCAL.get();
	}

	public static void setContext(CommonTraceContext context) {
		TRACE_LOCAL.set(context);
	}

	/**
	 * After removal, the next getContext on this thread returns a fresh, empty context.
	 */
	public static void removeContext() {
		TRACE_LOCAL.remove();
	}

	protected CommonTraceContext() {
	}

	public String getAttachment(String key) {
		return attachments.get(key);
	}

	public CommonTraceContext setAttachment(String key, String value) {
		// A null value deletes the key instead of storing null.
		if (value == null) {
			attachments.remove(key);
		} else {
			attachments.put(key, value);
		}
		return this;
	}

	public CommonTraceContext removeAttachment(String key) {
		attachments.remove(key);
		return this;
	}

	public Map<String, String> getAttachments() {
		return attachments;
	}

	public CommonTraceContext setAttachments(Map<String, String> attachment) {
		// Replaces the map rather than merging into it: a null or empty argument leaves the map
		// empty.
		attachments.clear();
		if ((attachment != null) && attachment.size() > 0) {
			attachments.putAll(attachment);
		}
		return this;
	}

	public void clearAttachments() {
		attachments.clear();
	}
}
