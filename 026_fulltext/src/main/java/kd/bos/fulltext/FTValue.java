package kd.bos.fulltext;

import kd.bos.lang.Lang;

/**
 * The values of one full-text condition: plain values of a data type, text of one language, or
 * pinyin text; several values must all match unless setOr was called.
 */
public class FTValue {
	private FTDataType dataType;
	private Lang lang;
	private boolean pinyin;
	private boolean or;
	private Object[] values;

	private FTValue(FTDataType dataType, Lang lang, boolean pinyin, Object[] values) {
		this.dataType = dataType;
		this.lang = lang;
		this.pinyin = pinyin;
		this.values = values;
	}

	public static FTValue normal(FTDataType dataType, Object... values) {
		return new FTValue(dataType, null, false, values);
	}

	public static FTValue lang(Lang lang, String... values) {
		return new FTValue(FTDataType.STRING, lang, false, values);
	}

	public static FTValue pinyin(String... values) {
		return new FTValue(FTDataType.STRING, null, true, values);
	}

	/**
	 * Any one of the values matching is enough.
	 */
	public FTValue setOr() {
		this.or = true;
		return this;
	}

	public boolean isOr() {
		return or;
	}

	public FTDataType getDataType() {
		return dataType;
	}

	public Lang getLang() {
		return lang;
	}

	public boolean isPinyin() {
		return pinyin;
	}

	public Object[] getValues() {
		return values;
	}

	@Override
	public String toString() {
		return (pinyin ? "pinyin" : String.valueOf(dataType)) + (lang == null ? "" : "_" + lang) + java.util.Arrays.toString(values);
	}
}
