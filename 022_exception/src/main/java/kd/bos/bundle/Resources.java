package kd.bos.bundle;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts. The texts of a project stand in the classpath bundle named after the project
 * ("bos-exception" reads bos-exception.properties, bos-exception_en_US.properties ...); where no
 * bundle or key holds one, the default text given by the caller is used, and without one the key.
 * Arguments fill MessageFormat placeholders ({0}, {1} ...).
 */
public class Resources {

    private Resources() {
    }

    public static String get(String project, String key, String desc, Object... args) {
        return get(Locale.getDefault(), project, key, desc, args);
    }

    public static String get(Locale locale, String project, String key, String desc, Object... args) {
        String text = lookup(locale, project, key);
        if (text == null) {
            text = desc == null ? key : desc;
        }
        return format(text, args);
    }

    /**
     * The same lookup with the default text first: getString(desc, key, project, args). Called
     * with no project, as getString(project, key, null), the first argument is the project.
     */
    public static String getString(String desc, String key, String project, Object... args) {
        if (project == null) {
            return get(desc, key, null, args);
        }
        return get(project, key, desc, args);
    }

    public static String format(String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return MessageFormat.format(text, args);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * Marks a text whose project has no bundle.
     */
    public static String missBundle(String text) {
        return text;
    }

    /**
     * Marks a text whose key its project's bundle lacks.
     */
    public static String missBundleKey(String text) {
        return text;
    }

    private static String lookup(Locale locale, String project, String key) {
        if (project == null || key == null || project.isEmpty()) {
            return null;
        }
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(project, locale == null ? Locale.getDefault() : locale,
                    Resources.class.getClassLoader());
            return bundle.containsKey(key) ? bundle.getString(key) : null;
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
