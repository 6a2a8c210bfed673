/*
 * Base of a chain of task nodes, each bound to one ArchiveTaskNodeEnum and linked through next.
 * archive() reloads the task and runs archiveInit and doArchive only when the stored current node
 * equals this node's own. It then advances the stored node or marks the task successful, and
 * always passes control on to the next link. Because each link reloads the task first, a node
 * advanced to by its predecessor runs within the same call, while nodes the task has not reached
 * are skipped. The shared mp progress object is rebuilt on every reload for subclasses to use.
 */
package kd.bos.archive.task.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.MainTaskProgress;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.config.Configuration;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.orm.ORM;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * 【归档服务】任务节点以链式执行，类似于责任链设计模式。TaskServiceAbst为任务节点抽象实现类，为公共逻辑实现类。
 */
public abstract class TaskServiceAbst implements IArchiveTask, ArchiveLogable {

    protected ArchiveTaskEntity taskEntity;
    protected Configuration configuration;
    protected ArchiveTaskNodeEnum taskNodeEnum;
    /**
     * Replaced on every flushTaskEntity call and null until the first one, so subclasses may use
     * it only inside archiveInit and doArchive.
     */
    public MainTaskProgress mp;
    /**
     * Null on the last node of the chain, which makes archive() mark the task successful instead
     * of advancing it.
     */
    private TaskServiceAbst next;

    public TaskServiceAbst getNext() {
        return next;
    }

    public void setNext(TaskServiceAbst next) {
        this.next = next;
    }

    public TaskServiceAbst(final ArchiveTaskEntity taskEntity, ArchiveTaskNodeEnum taskNodeEnum, final Configuration configuration) {
        this.taskEntity = taskEntity;
        this.configuration = configuration;
        this.taskNodeEnum = taskNodeEnum;
    }

    /**
     * 逐个执行后继节点。当前节点执行完成后，将任务切换到下一个节点，没有后继节点时将任务标记为成功。
     * 如果切换产生异常，则回退任务节点并将任务状态置为失败
     */
    @Override
    public void archive() throws Exception {
        if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog()) {
            log.info(MessageFormat.format("ArchiveTaskHandler TaskServiceAbst archive begin,entitynumber:{0}, taskId:{1}, taskNode:{2}",
                    taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode()));
        }
        flushTaskEntity();
        // A node the task has not reached, or has already left, does nothing here but still
        // forwards to its successor below.
        if (taskEntity.getTasknode() == taskNodeEnum) {
            archiveInit();
            //返回true表示异步执行
            if (!doArchive()) {
                try {
                    if (getNext() != null) {
                        ArchiveTaskRepository.get().setNextTaskNode(taskEntity.getId(), taskEntity.getTasknode(), getNext().taskNodeEnum);
                    } else {
                        ArchiveTaskRepository.get().updateSuccess(taskEntity.getId());
                    }
                    ArchiveLogPublish.get().publishLog(taskEntity.getId(),
                            taskEntity.getEntitynumber(), taskEntity.getTasknode() + BosRes.get("bos-archive","ArchiveService_0","任务节点执行完成"), getProgressType());
                } catch (Throwable e) {
                    if (getNext() != null) {
                        // The same call with the two nodes swapped moves the stored node back to
                        // this one, so the next link's check fails and skips it.
                        ArchiveTaskRepository.get().setNextTaskNode(taskEntity.getId(), getNext().taskNodeEnum, taskEntity.getTasknode());
                    }
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String error = MessageFormat.format("TaskServiceAbst Setting next step to <{0}> error, taskId:{1}, entitynumber:{2}, errorinfo:{3}",
                            getNext() != null ? getNext().taskNodeEnum : null, taskEntity.getId(), configuration.getEntitynumber(), sw.toString());
                    log.error(error, e);
                    // The exception is not rethrown; the task is marked failed and the chain still
                    // continues below.
                    ArchiveTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.FAILED);
                    ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(), error,
                            "TASKSWITCHERROR");
                }
            }
        }
        // Recursion depth equals the number of links after this one.
        if (getNext() != null) {
            getNext().archive();
        }
        if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog()) {
            log.info(MessageFormat.format("ArchiveTaskHandler TaskServiceAbst archive end,entitynumber:{0}, taskId:{1}, taskNode:{2}",
                    taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode()));
        }
    }

    protected void flushTaskEntity() throws SQLException {
        // Reloading makes the node check above see the node just stored by the previous link.
        taskEntity = ArchiveTaskRepository.get().loadTask(taskEntity.getId());
        mp = MainTaskProgress.of(taskEntity.getId(), taskEntity.getEntitynumber(), taskEntity.getProgresssign());
        mp.setProgressType(getProgressType());
    }

    protected abstract boolean doArchive() throws Exception;

    protected void archiveInit() throws SQLException {

    }

    protected PkTypeEnum getPkTypeEnum() {
        ISimpleProperty property = ORM.create().getDataEntityType(taskEntity.getEntitynumber()).getPrimaryKey();
        PkTypeEnum type = null;
        // A String primary key maps to pk_string and any other property type to pk_long.
        if (property.getPropertyType() == String.class) {
            type = PkTypeEnum.pk_string;
        } else {
            type = PkTypeEnum.pk_long;
        }

        return type;
    }

    public String getProgressType() {
        // Combines task type and current node with a "#" separator and tags progress and log
        // entries with that key.
        return taskEntity.getTasktype() + "#" + taskEntity.getTasknode();
    }
}
