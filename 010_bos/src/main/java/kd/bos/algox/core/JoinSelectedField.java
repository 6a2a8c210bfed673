package kd.bos.algox.core;

import java.io.Serializable;

/**
 * A field a join keeps: its side, name, index on that side and output name (the name when no
 * alias is given).
 */
public class JoinSelectedField implements Serializable {

	private static final long serialVersionUID = -1869213896290335409L;

	public final boolean left;
	public final String fieldName;
	public final int fieldIndex;
	public final String alias;

	public JoinSelectedField(boolean left, String fieldName, int fieldIndex, String alias) {
		this.left = left;
		this.fieldName = fieldName;
		this.fieldIndex = fieldIndex;
		this.alias = alias == null ? fieldName : alias;
	}
}
