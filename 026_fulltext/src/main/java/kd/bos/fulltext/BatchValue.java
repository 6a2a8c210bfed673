package kd.bos.fulltext;

/**
 * The property values of one row, by its primary key.
 */
public class BatchValue {
	private Object id;
	private PropertyValue[] values;

	public BatchValue(Object id, PropertyValue[] values) {
		this.id = id;
		this.values = values;
	}

	public Object getId() {
		return id;
	}

	public PropertyValue[] getValues() {
		return values;
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
