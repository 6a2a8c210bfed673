package kd.bos.govern;

/**
 * Writes governance data to one kind of storage.
 */
public interface StorageReporter {
    void reporter(GovernPoJo object);

    void reporter(GovernPoJo... objects);
}
