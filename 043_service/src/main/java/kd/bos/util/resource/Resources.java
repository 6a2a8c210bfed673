package kd.bos.util.resource;

/**
 * Localized texts of the service projects: the same lookup as kd.bos.bundle.Resources (the
 * project's classpath bundle, else the default text).
 */
public class Resources {
    private Resources() {
    }

    public static String getString(String desc, String key, String project, Object... args) {
        return kd.bos.bundle.Resources.getString(desc, key, project, args);
    }
}
