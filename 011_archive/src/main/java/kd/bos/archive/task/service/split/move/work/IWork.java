/*
 * Contract for one unit of work that reports a boolean result.
 */
package kd.bos.archive.task.service.split.move.work;

public interface IWork {
    /**
     * 执行任务
     */
    boolean doWork() throws Exception;
}
