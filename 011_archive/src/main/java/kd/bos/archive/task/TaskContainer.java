/*
 * Runs one archive task as a chain of stage services and guarantees the task is handed back to the
 * dispatcher. The constructor builds one Configuration from the task entity, and all stages share
 * it. start picks the chain by task type: DATACLEAN runs primary-key insert, data migration and
 * temp cleanup, while other types put a table-structure check first. Any Throwable is logged, the
 * stored status moves to FAILED from whichever of UNEXECUTED or EXECUTING it currently holds, and
 * the error is published. Whether it succeeds or fails, the entity's archive config reload is
 * signalled and the dispatcher's onHandOver receives the task, lock and context.
 */
package kd.bos.archive.task;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.service.DataMigrateService;
import kd.bos.archive.task.service.PkInsertService;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.TbStructureCheckService;
import kd.bos.archive.task.service.TempCleanService;
import kd.bos.context.RequestContext;
import kd.bos.db.archive.DBArchiveManager;
import kd.bos.dlock.DLock;

/**
 * 任务容器
 */
public class TaskContainer {

    private final ArchiveService dispatcher;
    private final ArchiveTaskEntity taskEntity;
    /**
     * Not used in start apart from the handover in finally, which passes it back to the
     * dispatcher.
     */
    private final DLock lock;
    private final RequestContext rc;
    private final Configuration configuration;

    public TaskContainer(ArchiveService dispatcher, ArchiveTaskEntity taskEntity, DLock lock, RequestContext rc) {
        this.dispatcher = dispatcher;
        this.taskEntity = taskEntity;
        this.lock = lock;
        this.rc = rc;
        this.configuration = Configuration.init(taskEntity);
    }

    public void start() {
        try {
            if(configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.DATACLEAN){
                TaskServiceAbst pkInsertService = new PkInsertService(taskEntity, configuration);
                TaskServiceAbst dataMigrateService = new DataMigrateService(taskEntity, configuration);
                TaskServiceAbst tempCleanService = new TempCleanService(taskEntity, configuration);

                // Stage order is fixed only by these setNext links. Only the head stage's archive
                // is called here.
                pkInsertService.setNext(dataMigrateService);
                dataMigrateService.setNext(tempCleanService);

                pkInsertService.archive();

            } else {
                TaskServiceAbst tbStructureCheckService = new TbStructureCheckService(taskEntity, configuration);
                TaskServiceAbst pkInsertService = new PkInsertService(taskEntity, configuration);
                TaskServiceAbst dataMigrateService = new DataMigrateService(taskEntity, configuration);
                TaskServiceAbst tempCleanService = new TempCleanService(taskEntity, configuration);

                tbStructureCheckService.setNext(pkInsertService);
                pkInsertService.setNext(dataMigrateService);
                dataMigrateService.setNext(tempCleanService);

                tbStructureCheckService.archive();
            }
        }catch (Throwable e){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            String error = MessageFormat.format("ArchiveTaskHandler handler error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
                    taskEntity.getId(),rc.getAccountId()+"#"+taskEntity.getEntitynumber(),sw.toString());
            ArchiveUtil.logError(error,e);

            // The stored status is reloaded because stages may have advanced it since this
            // in-memory entity was loaded.
            ArchiveTaskEntity curTaskEntity = ArchiveTaskRepository.get().loadTask(taskEntity.getId());

            if (ArchiveTaskStatusEnum.UNEXECUTED == curTaskEntity.getTaskstatus()) { //未进入准备阶段
                // The transition is given as an expected current status and a new status, so the
                // branch chooses the status the record should now hold.
                ArchiveTaskRepository.get().setNextTaskstatus(taskEntity.getId(),
                        ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.FAILED);
            } else { //已进入准备阶段
                ArchiveTaskRepository.get().setNextTaskstatus(taskEntity.getId(),
                        ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.FAILED);
            }
            ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(),
                    error, "MOVINGHANDLER");

            ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler end,entitynumber:{0}, taskId:{1}",
                    taskEntity.getEntitynumber(), taskEntity.getId()));
        } finally {
            // Runs on both success and failure, so the config reload and the handover (flag true)
            // always take place.
            DBArchiveManager.get().notifyReloadArchiveConfig(taskEntity.getEntitynumber());

            dispatcher.onHandOver(taskEntity,lock,rc,true);
            ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler onHandOver,entitynumber:{0}, taskId:{1}",
                    taskEntity.getEntitynumber(), taskEntity.getId()));
        }
    }
}
