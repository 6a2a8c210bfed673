package kd.bos.fulltext.storage;

/**
 * The stored fields of one document, by its id.
 */
public class BatchFieldValue {
	private String id;
	private FieldValue[] values;

	public BatchFieldValue(String id, FieldValue... values) {
		this.id = id;
		this.values = values;
	}

	public String getId() {
		return id;
	}

	public FieldValue[] getValues() {
		return values;
	}

	@Override
	public String toString() {
		return id;
	}
}
