package kd.bos.bundle;

/**
 * Localized texts of the platform's own projects: get(project, key, default text, args), looked
 * up as Resources does.
 */
public class BosRes {
    private BosRes() {
    }

    public static String get(String project, String key, String desc, Object... args) {
        return Resources.get(project, key, desc, args);
    }
}
