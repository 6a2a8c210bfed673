/*
 * Value holder: the constructor sets every field once, and only getters follow; toString shows
 * just the name and value, leaving out the type, language and pinyin flag.
 */
package kd.bos.fulltext;

import kd.bos.lang.Lang;

/**
 * One property value of an indexed row (see MatchProperty for name, type, language and pinyin).
 */
public class PropertyValue {
	private String propertyName;
	/**
	 * Any object; its kind is given separately by dataType and is not checked against it.
	 */
	private Object value;
	private FTDataType dataType;
	private Lang lang;
	private boolean withPinyin;

	public PropertyValue(String propertyName, Object value, FTDataType dataType, Lang lang, boolean withPinyin) {
		this.propertyName = propertyName;
		this.value = value;
		this.dataType = dataType;
		this.lang = lang;
		this.withPinyin = withPinyin;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Object getValue() {
		return value;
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

	@Override
	public String toString() {
		return propertyName + "=" + value;
	}
}
