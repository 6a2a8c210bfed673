/*
 * Names one index column and whether it sorts descending; toString gives the form used in index
 * DDL.
 */
package kd.bos.xdb.tablemanager.meta;

/**
 * One column of an index, with its order.
 */
public class IndexColumnString {
	private String column;
	private boolean desc;

	public IndexColumnString() {
	}

	public IndexColumnString(String column, boolean desc) {
		this.column = column;
		this.desc = desc;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public boolean isDesc() {
		return desc;
	}

	public void setDesc(boolean desc) {
		this.desc = desc;
	}

	@Override
	public String toString() {
		// Ascending is left implicit: a column amount prints as amount, or as amount DESC when
		// desc is set.
		return desc ? column + " DESC" : column;
	}
}
