/*
 * Holds one entry's paging state: a total row count that stays null until set, the first row index
 * of the current page, and a page size defaulting to 10000.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * 实体分页信息
 */
public class EntryInfo implements Serializable {
	private static final long serialVersionUID = -2522372179550353023L;

	private Integer rowCount; // 总行数
	private int startRowIndex; // 分页开始位置
	private int pageSize = 10000; // 分页大小

	public Integer getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public int getStartRowIndex() {
		return startRowIndex;
	}

	public void setStartRowIndex(int startRowIndex) {
		this.startRowIndex = startRowIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * The range is inclusive: start 20 with size 10 covers indexes 20 through 29.
	 */
	public boolean inCurrentPage(int index) {
		if (index < startRowIndex || index > startRowIndex + pageSize - 1)
			return false;
		return true;
	}

}
