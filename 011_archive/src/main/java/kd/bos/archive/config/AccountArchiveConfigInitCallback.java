package kd.bos.archive.config;

/**
 * Told when the accounts' archive settings have been loaded at start.
 */
@FunctionalInterface
public interface AccountArchiveConfigInitCallback {
    void onArchiveConfigInited();
}
