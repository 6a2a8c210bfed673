package kd.bos.dataentity.entity;

import java.util.HashMap;

/**
 * A text in several languages, keyed by language id.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 6553325745125596454L;

    public LocaleString() {
    }

    @Override
    public void setItem(String localeId, String value) {
        put(localeId, value);
    }
}
