package kd.bos.util.resource;

import kd.bos.bundle.Resources;

/**
 * The localized texts of the DB engine: a text by its key in a project's bundle, else the default
 * text given.
 */
public final class DBResources {

    private DBResources() {
    }

    public static String getString(String defaultText, String resourceId, String projectName, Object... args) {
        return Resources.get(projectName, resourceId, defaultText, args);
    }
}
