package kd.bos.util;

/**
 * File path checks.
 */
public class FileUtils {
    private FileUtils() {
    }

    /**
     * Returns the path when it names no parent directory (".."), else throws
     * IllegalArgumentException, so a configured or built path cannot climb out of its folder.
     */
    public static String checkFileUrl(String path) {
        if (path != null) {
            for (String segment : path.replace('\\', '/').split("/")) {
                if ("..".equals(segment)) {
                    throw new IllegalArgumentException("illegal file path: " + path);
                }
            }
        }
        return path;
    }
}
