package kd.bos.fulltext;

/**
 * Data type of a full-text field; its lower-case name ends the stored field name and picks the index mapping.
 */
public enum FTDataType {
	STRING("string"), LONG("long"), FLOAT("float"), DATE("date");

	private String des;

	FTDataType(String des) {
		this.des = des;
	}

	@Override
	public String toString() {
		return des;
	}
}
