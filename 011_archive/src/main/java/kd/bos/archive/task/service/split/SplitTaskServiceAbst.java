/*
 * Base of the split-task chain nodes. archive() reloads the split task and its progress, and runs
 * archiveInit and doArchive only when the stored node equals this node's taskNodeEnum. When
 * doArchive returns false, it moves the stored node to the next service's node, or marks the split
 * task successful if there is no next. Either way it then calls next.archive(). Since a node
 * advances the stored node before recursing, one pass can run several consecutive nodes, while
 * nodes that don't match pass control straight on.
 */
package kd.bos.archive.task.service.split;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.MainTaskProgress;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.service.IArchiveTask;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.orm.ORM;
import kd.bos.xdb.tablemanager.PkTypeEnum;

public abstract class SplitTaskServiceAbst implements IArchiveTask, ArchiveLogable {

	
	/**
	 * 当前任务实体
	 */
	protected ArchiveSplitTaskEntity splitTaskEntity;

	/**
	 * 任务配置
	 */
	protected Configuration configuration;

	/**
	 * 任务节点
	 */
	protected ArchiveTaskNodeEnum taskNodeEnum;

	/**
	 * Replaced by each flushTaskEntity call; subclasses read and store it during doArchive.
	 */
	public MainTaskProgress mp;

	/**
	 * 下一个步骤
	 */
	private SplitTaskServiceAbst next;

	public SplitTaskServiceAbst getNext() {
		return next;
	}

	public void setNext(SplitTaskServiceAbst next) {
		this.next = next;
	}

	public SplitTaskServiceAbst(ArchiveSplitTaskEntity splitTaskEntity, ArchiveTaskNodeEnum taskNodeEnum,
			Configuration configuration) {
		this.splitTaskEntity = splitTaskEntity;
		this.taskNodeEnum = taskNodeEnum;
		this.configuration = configuration;
	}

	/**
	 * Returning false means the step finished and the stored node should advance. Returning true
	 * leaves the node unchanged, so the following nodes in this pass find no match and skip.
	 */
	protected abstract boolean doArchive() throws Exception;

	@Override
	public void archive() throws Exception {
		if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog()) {
			log.info(MessageFormat.format(
					"ArchiveTaskHandler SplitTaskServiceAbst archive begin,entitynumber:{0}, taskId:{1}, taskNode:{2}",
					splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), splitTaskEntity.getTasknode()));
		}

		// Reloading lets the node check see what the previous node persisted in this same pass.
		// Example: once pk insert advances the node, the data-move node's reload reads the new
		// node and runs.
		flushTaskEntity();

		/**
		 * PERF 节点不匹配，会往下走，走到下一次可以执行的地方
		 */
		if (splitTaskEntity.getTasknode() == taskNodeEnum) {
			archiveInit();
			if (!doArchive()) {
				try {
					if (next != null) {
						// Passes the current node together with the next node's enum when
						// switching.
						ArchiveSplitTaskRepository.get().setNextTaskNode(splitTaskEntity.getId(),
								splitTaskEntity.getTasknode(), next.taskNodeEnum);
					} else {
						/** PERF 没有下一个,归档最后一个节点清理完临时表成功,那么任务也完成 */
						ArchiveSplitTaskRepository.get().updateSplitTaskSuccess(splitTaskEntity.getId());
					}
					ArchiveLogPublish.get().publishLog(configuration.getTaskEntity().getId(),
							splitTaskEntity.getEntitynumber(),
							getProgressType() + BosRes.get("bos-archive", "ArchiveService_0", "任务节点执行完成"),
							getProgressType());

				} catch (Throwable e) {
					// If switching or publishing fails, the node is put back to this node, so
					// later nodes in this pass skip and a rerun starts here again. The split task
					// is then switched from EXECUTING to FAILED.
					if (next != null) {
						// PERF 还原节点，发生问题
						ArchiveSplitTaskRepository.get().setNextTaskNode(splitTaskEntity.getId(), next.taskNodeEnum,
								splitTaskEntity.getTasknode());
					}
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String error = MessageFormat.format(
							"SplitTaskServiceAbst Setting next step to <{0}> error, taskId:{1}, entitynumber:{2}, errorinfo:{3}",
							next != null ? next.taskNodeEnum : null, splitTaskEntity.getId(),
							splitTaskEntity.getEntitynumber(), sw.toString());
					log.error(error, e);
					ArchiveSplitTaskRepository.get().setNextSplitTaskstatus(splitTaskEntity.getId(),
							ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.FAILED);
					ArchiveLogPublish.get().publishLog(configuration.getTaskEntity().getId(),
							splitTaskEntity.getEntitynumber(), error, "TASKSWITCHERROR");
				}
			}
		}

		// Called whether or not this node ran, so the recursion depth equals the chain length.
		if (getNext() != null) {
			getNext().archive();
		}
		if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog()) {
			log.info(MessageFormat.format(
					"ArchiveTaskHandler SplitTaskServiceAbst archive end,entitynumber:{0}, taskId:{1}, taskNode:{2}",
					configuration.getTaskEntity().getEntitynumber(), splitTaskEntity.getId(),
					splitTaskEntity.getTasknode()));
		}
	}

	/**
	 * 刷新任务信息,重新从数据库取出。
	 * @throws SQLException
	 */
	protected void flushTaskEntity() throws SQLException {
		// The entity is replaced, so getSeq and getTasknode are read from the stored row from here
		// on.
		splitTaskEntity = ArchiveSplitTaskRepository.get().loadSplitTask(splitTaskEntity.getId());
		mp = MainTaskProgress.of(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(),
				splitTaskEntity.getProgresssign());
		mp.setSplit(true);
		// getProgressType uses the node just loaded, so the progress type names the node current
		// at load time.
		mp.setProgressType(getProgressType());
	}

	/**
	 * No-op hook. Subclasses override it to prepare tables; it runs only on a node match, just
	 * before doArchive.
	 */
	protected void archiveInit() throws SQLException {
};
	
	/**
	 * A String primary key gives pk_string; any other property type gives pk_long, e.g. a long id.
	 */
	protected PkTypeEnum getPkTypeEnum() {
		ISimpleProperty property = ORM.create().getDataEntityType(configuration.getEntitynumber())
				.getPrimaryKey();
		PkTypeEnum type = null;
		if(property.getPropertyType() == String.class) {
			type = PkTypeEnum.pk_string;
		}else {
			type = PkTypeEnum.pk_long;
		}
		return type;
	}

	/**
	 * Joins task type, "SPLIT", seq and node with '#', e.g. <type>#SPLIT#3#<node> for seq 3.
	 */
	public String getProgressType() {
		return configuration.getTaskEntity().getTasktype() + "#SPLIT#" + splitTaskEntity.getSeq() + "#"
				+ splitTaskEntity.getTasknode();
	}
}
