package kd.bos.dataentity.entity;

import java.util.HashMap;

/**
 * A text in several languages, keyed by language id.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 6553325745125596454L;

    public LocaleString() {
    }

    /**
     * The text in the default language (zh_CN).
     */
    public LocaleString(String value) {
        put("zh_CN", value);
    }

    /**
     * The text in the request's language, else in zh_CN, else any.
     */
    public String getLocaleValue() {
        kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get();
        if (rc != null && rc.getLang() != null && containsKey(rc.getLang().toString())) {
            return get(rc.getLang().toString());
        }
        if (containsKey("zh_CN")) {
            return get("zh_CN");
        }
        return isEmpty() ? null : values().iterator().next();
    }

    @Override
    public void setItem(String localeId, String value) {
        put(localeId, value);
    }

    /**
     * The text in the request's language (getLocaleValue).
     */
    @Override
    public String toString() {
        return getLocaleValue();
    }
}
