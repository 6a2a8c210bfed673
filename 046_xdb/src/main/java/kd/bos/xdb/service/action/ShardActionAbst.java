/*
 * Base for the steps of a sharding task, linked through next. A caller runs a step with
 * doSharding, and the step may pass control on to the next one. refreshTaskEntity reloads the task
 * from the repository and rebuilds sp from it, so sp stays null until a subclass calls it. The
 * constructor is package-private, so subclasses live in this package.
 */
package kd.bos.xdb.service.action;

import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.progress.ShardMovingProgress;

/**
 * Description: 节点处理抽象类 <br>
 */
public abstract class ShardActionAbst extends MovingActionAbst {

	public ShardMovingProgress sp;
	private ShardActionAbst next;

	public ShardActionAbst getNext() {
		return next;
	}

	public void setNext(ShardActionAbst next) {
		this.next = next;
	}

	protected void refreshTaskEntity() {
		taskEntity = ShardTaskRepository.get().loadTask(taskEntity.getId());
		sp = ShardMovingProgress.of(taskEntity.getId(), taskEntity.getEntitynumber(),
				taskEntity.getProgresssign());
		sp.setProgressType(getProgressType());
	}

	protected ShardConfigEntity getConfigEntity() {
		return ShardConfigRepository.get().loadConfig(entitynumber);
	}

	ShardActionAbst(ShardTaskEntity taskEntity) {
		super(taskEntity);
	}

	/**
	 * 执行分库分表
	 */
	public abstract void doSharding() throws Exception;
}
