package kd.bos.archive.task.enums;

/**
 * The state of a reader/writer run.
 */
public enum State {
    RUNNING, SUCCEEDED, FAILED
}
