/*
 * A name with its value, set once in the constructor; toString gives name=value, so
 * FieldValue("title", "abc") prints title=abc.
 */
package kd.bos.fulltext.storage;

/**
 * A stored field's name and value.
 */
public class FieldValue {
	private String name;
	private Object value;

	public FieldValue(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
