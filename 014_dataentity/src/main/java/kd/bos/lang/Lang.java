package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

/**
 * The languages the platform speaks. The current thread's language is the one its RequestContext
 * carries, else zh_CN.
 */
public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), zh_TW(Locale.TRADITIONAL_CHINESE), en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public static Lang get() {
        RequestContext rc = RequestContext.get();
        Lang lang = rc == null ? null : rc.getLang();
        return lang == null ? zh_CN : lang;
    }

    /**
     * The language named like "en_US" (or "en-US", any case); an unknown or null name gives zh_CN.
     */
    public static Lang from(String name) {
        if (name != null) {
            String n = name.trim().replace('-', '_');
            for (Lang lang : values()) {
                if (lang.name().equalsIgnoreCase(n)) {
                    return lang;
                }
            }
        }
        return zh_CN;
    }
}
