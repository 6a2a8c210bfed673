package kd.bos.fulltext.storage;

/**
 * A stored field to sort by, ascending or not.
 */
public class SortField {
	private String name;
	private boolean asc;

	public SortField(String name, boolean asc) {
		this.name = name;
		this.asc = asc;
	}

	public String getName() {
		return name;
	}

	public boolean isAsc() {
		return asc;
	}
}
