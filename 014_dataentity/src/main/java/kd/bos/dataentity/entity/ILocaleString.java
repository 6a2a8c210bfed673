/*
 * Gives typed accessors for a multilingual string as default methods over get and setItem. Each
 * language is keyed by its Lang toString(): the current language from Lang.get(), or fixed zh_CN,
 * zh_TW and en_US.
 */
package kd.bos.dataentity.entity;

import kd.bos.lang.Lang;

public interface ILocaleString extends ILocaleValue<String> {

    /**
     * The key that LocaleDynamicObjectCollection.setValue skips when it syncs language rows.
     */
    public static final String GLang = "GLang";

	/**
	 * 当前语言type的值。
	 */
	default String getLocaleValue() {
		return get(Lang.get().toString());
	}

	/**
	 * 简体语言的值。
	 */
	default String getLocaleValue_zh_CN() {
		return get(Lang.zh_CN.toString());
	}

	/**
	 * 繁体语言的值。
	 */
	default String getLocaleValue_zh_TW() {
		return get(Lang.zh_TW.toString());
	}

	/**
	 * 英文语言的值。
	 */
	default String getLocaleValue_en() {
		return get(Lang.en_US.toString());
	}

	/**
	 * 设置当前语言的值。
	 */
	default void setLocaleValue(String value) {
		setItem(Lang.get().toString(), value);
	}

	/**
	 * 设置简体语言的值。
	 */
	default void setLocaleValue_zh_CN(String value) {
		setItem(Lang.zh_CN.toString(), value);
	}

	/**
	 * 设置繁体语言的值。
	 */
	default void setLocaleValue_zh_TW(String value) {
		setItem(Lang.zh_TW.toString(), value);
	}

	/**
	 * 设置英文语言的值。
	 */
	default void setLocaleValue_en(String value) {
		setItem(Lang.en_US.toString(), value);
	}

}
