/*
 * Wraps a split-move work as a Callable for an executor. call renames the current thread after the
 * sub-task's entity number, then returns the work's boxed doWork result.
 */
package kd.bos.archive.task.service.split.move.work;

import java.util.concurrent.Callable;

import kd.bos.archive.entity.ArchiveSubTaskEntity;

/**
 * 根据SplitMoveWork内容执行相应任务，迁移/跨库迁移/清理
 */
public class SplitMoveWorkRunner implements Callable  {

    private IWork work;
    private ArchiveSubTaskEntity subTaskEntity;

    public SplitMoveWorkRunner(SplitMoveWork work,ArchiveSubTaskEntity subTaskEntity){
        this.work = work;
        this.subTaskEntity = subTaskEntity;
    }

    @Override
    public Object call() throws Exception{
        // The name is not restored afterwards, so a pooled thread keeps it until renamed.
        Thread.currentThread().setName("ARCHIVE-SplitMoveWorkRunner-"+subTaskEntity.getEntitynumber());
        return work.doWork();
    }
}
