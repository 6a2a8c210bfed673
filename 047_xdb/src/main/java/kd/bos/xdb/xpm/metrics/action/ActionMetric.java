package kd.bos.xdb.xpm.metrics.action;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps (spans) one XDB call took: routing, PK lookups, merges, table creation.
 */
public class ActionMetric {
	private final List<Object> spans = new ArrayList<>();

	public synchronized void stat(Object span) {
		spans.add(span);
	}

	public synchronized List<Object> getSpans() {
		return new ArrayList<>(spans);
	}

	@Override
	public synchronized String toString() {
		return spans.toString();
	}
}
