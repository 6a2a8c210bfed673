/*
 * Describes one split condition: its sequence number, its page number and page size, and the
 * PairPk that marks the current slice. toList flattens these values for persistence.
 */
package kd.bos.archive.task.service.split.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 分割条件的信息
 */
public class SplitInfo {

	/**
	 * 当前分割信息的序号
	 */
	private long index;

	/**
	 * 分页的页码
	 */
	private int pageNum;

	/**
	 * 分页的大小
	 */
	private long pageSize;

	/**
	 * 记录当前切面
	 */
	private PairPk pairPk;

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public long getPageSize() {
		return pageSize;
	}

	public void setPageSize(long pageSize) {
		this.pageSize = pageSize;
	}

	public PairPk getPairPk() {
		return pairPk;
	}

	public void setPairPk(PairPk pairPk) {
		this.pairPk = pairPk;
	}

	/**
	 * 生成用于持久化的KV
	 */
	public List toList() {
		// Values go in a fixed order: index, pageNum, pageSize, head key, tail key. pairPk must be
		// set before this call, or getHeadPk throws a NullPointerException.
		List list = new ArrayList();
		list.add(index);
		list.add(pageNum);
		list.add(pageSize);
		list.add(pairPk.getHeadPk());
		list.add(pairPk.getTailPk());

		return list;
	}

}
