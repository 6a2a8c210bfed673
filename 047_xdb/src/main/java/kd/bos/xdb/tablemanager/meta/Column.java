/*
 * Holds one column's metadata as read from a JDBC catalog row, so that DDL for a copy of the table
 * can be rebuilt from it; dataType carries a java.sql.Types code.
 */
package kd.bos.xdb.tablemanager.meta;

import java.sql.Types;

/**
 * A column of a table as the database describes it.
 */
public class Column {
	private String columnName;
	private String typeName;
	private int dataType;
	private int size;
	/**
	 * Digits after the decimal point; DDL writes it only for numeric and decimal types.
	 */
	private int scale;
	private boolean nullable;
	private String defaultValue;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Only integer and fixed-point JDBC types count as numbers. FLOAT, REAL, DOUBLE and every
	 * other type code return false.
	 */
	public boolean isNumber() {
		switch (dataType) {
		case Types.BIGINT:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return true;
		default:
			return false;
		}
	}
}
