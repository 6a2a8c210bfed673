package kd.bos.fulltext.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * A storage filter: field, compare (FTCompare's text) and value (an array for "in"), with further
 * filters joined by and/or, grouped left to right as FTFilter does.
 */
public class FilterField {
	private String name;
	private String compare;
	private Object value;
	private List<Object[]> nests = new ArrayList<>();

	public FilterField(String name, String compare, Object value) {
		this.name = name;
		this.compare = compare;
		this.value = value;
	}

	public FilterField and(FilterField f) {
		nests.add(new Object[] { "and", f });
		return this;
	}

	public FilterField or(FilterField f) {
		nests.add(new Object[] { "or", f });
		return this;
	}

	public String getName() {
		return name;
	}

	public String getCompare() {
		return compare;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Pairs of "and"/"or" and the joined filter, in order.
	 */
	public List<Object[]> getNests() {
		return nests;
	}
}
