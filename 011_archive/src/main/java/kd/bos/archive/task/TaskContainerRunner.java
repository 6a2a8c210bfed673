package kd.bos.archive.task;

import kd.bos.archive.entity.ArchiveTaskEntity;

/**
 * Runs a task container on a worker of the archive service, named after its task.
 */
public class TaskContainerRunner implements Runnable {

    private final TaskContainer container;
    private final ArchiveTaskEntity taskEntity;

    public TaskContainerRunner(TaskContainer container, ArchiveTaskEntity taskEntity) {
        this.container = container;
        this.taskEntity = taskEntity;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("ARCHIVE-TaskContainerRunner-" + taskEntity.getEntitynumber() + "-" + taskEntity.getId());
        container.start();
    }
}
