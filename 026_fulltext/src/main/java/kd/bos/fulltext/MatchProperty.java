package kd.bos.fulltext;

import kd.bos.lang.Lang;

/**
 * A property of an entity to index: name, data type, language (null: none), whether a pinyin field
 * goes with it, the analyzer of its text ("keyword": whole values) and its longest indexed value.
 */
public class MatchProperty {
	private String propertyName;
	private FTDataType dataType;
	private Lang lang;
	private boolean withPinyin;
	private String tokenizerType = "keyword";
	private long propertySize;

	public MatchProperty(String propertyName, FTDataType dataType, Lang lang, boolean withPinyin) {
		this.propertyName = propertyName;
		this.dataType = dataType;
		this.lang = lang;
		this.withPinyin = withPinyin;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public FTDataType getDataType() {
		return dataType;
	}

	public Lang getLang() {
		return lang;
	}

	public boolean isWithPinyin() {
		return withPinyin;
	}

	public String getTokenizerType() {
		return tokenizerType;
	}

	public long getPropertySize() {
		return propertySize;
	}

	@Override
	public String toString() {
		return propertyName + (lang == null ? "" : "_" + lang) + ":" + dataType + (withPinyin ? "+py" : "");
	}
}
