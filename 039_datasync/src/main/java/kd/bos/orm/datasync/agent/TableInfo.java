/*
 * A plain value object for one table of an entity and its link field. Equality and hash cover both
 * fields and accept nulls through Objects, so two instances naming the same pair count as one key
 * in a set or map. A table reached under two different relation fields stays two entries.
 */
package kd.bos.orm.datasync.agent;

import java.util.Objects;

/**
 * A table of an entity and the field that links its rows to the entity's primary key.
 */
public class TableInfo {
	private String tableName;
	private String relationField;

	public TableInfo() {
	}

	public TableInfo(String tableName, String relationField) {
		this.tableName = tableName;
		this.relationField = relationField;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getRelationField() {
		return relationField;
	}

	public void setRelationField(String relationField) {
		this.relationField = relationField;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TableInfo)) {
			return false;
		}
		TableInfo t = (TableInfo) o;
		return Objects.equals(tableName, t.tableName) && Objects.equals(relationField, t.relationField);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableName, relationField);
	}

	@Override
	public String toString() {
		// Prints the table with its relation field in brackets, e.g. t_a(fid); a null part prints
		// as the text null.
		return tableName + "(" + relationField + ")";
	}
}
