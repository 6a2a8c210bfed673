package kd.bos.fulltext.storage;

/**
 * A field to map in an index: name, data type (FTDataType's text), analyzer and longest indexed text.
 */
public class FieldIndex {
	private String name;
	private String dataType;
	private String tokenizerType;
	private long size;

	public FieldIndex(String name, String dataType, String tokenizerType, long size) {
		this.name = name;
		this.dataType = dataType;
		this.tokenizerType = tokenizerType;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public String getDataType() {
		return dataType;
	}

	public String getTokenizerType() {
		return tokenizerType;
	}

	public long getSize() {
		return size;
	}
}
