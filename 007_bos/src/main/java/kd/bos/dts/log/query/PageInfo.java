package kd.bos.dts.log.query;

import java.util.List;

/**
 * One page of query results with the total number of matching rows.
 */
public class PageInfo<T> {
	private final List<T> list;
	private long total;
	private int page;
	private int size;

	public PageInfo(List<T> list) {
		this.list = list;
	}

	public List<T> getList() {
		return list;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
