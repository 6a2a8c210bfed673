package kd.bos.archive.task.service;

/**
 * A node of an archive task chain.
 */
public interface IArchiveTask {
    void archive() throws Exception;
}
