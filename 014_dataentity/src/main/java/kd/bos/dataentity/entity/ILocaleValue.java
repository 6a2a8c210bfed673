package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * A value per language, keyed by the language's id (a Lang's name, e.g. zh_CN).
 */
public interface ILocaleValue<T> extends Map<String, T> {
    void setItem(String localeId, T value);
}
