/*
 * Describes one column of a row meta: name, alias (starting as the name), data type and nullable
 * flag; copy keeps a changed alias, which the constructor alone would reset to the name.
 */
package kd.bos.algo;

import java.io.Serializable;

/**
 * A field of a RowMeta: its name, its alias (the name unless set), its data type and whether it
 * may hold null.
 */
public class Field implements Serializable {

	private static final long serialVersionUID = -2186618263394426342L;

	private String name;
	private String alias;
	private DataType dataType;
	private boolean nullable;

	public Field(String name, DataType dataType) {
		// Nullable by default.
		this(name, dataType, true);
	}

	public Field(String name, DataType dataType, boolean nullable) {
		this.name = name;
		this.alias = name;
		this.dataType = dataType;
		this.nullable = nullable;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public boolean isNullable() {
		return nullable;
	}

	public Field copy() {
		Field f = new Field(name, dataType, nullable);
		f.alias = alias;
		return f;
	}

	@Override
	public String toString() {
		// Shows only the name when the alias is unchanged, e.g. amount:<type name>, else both, as
		// in amount total:<type name>.
		return alias.equals(name) ? name + ":" + dataType.getName() : name + " " + alias + ":" + dataType.getName();
	}
}
