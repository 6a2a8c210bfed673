/*
 * Holds a table name, field name and field type; both names are trimmed and lower-cased at
 * construction, and a null name throws NullPointerException.
 */
package kd.bos.xdb.sharding.config;

public class FieldDefine {
	private final String table, field;
	private final FieldType type;

	public FieldDefine(final String table, final String field, final FieldType type) {
		this.table = table.trim().toLowerCase();
		this.field = field.trim().toLowerCase();
		this.type = type;
	}

	public String getTable() {
		return table;
	}

	public String getField() {
		return field;
	}

	public FieldType getType() {
		return type;
	}
}
