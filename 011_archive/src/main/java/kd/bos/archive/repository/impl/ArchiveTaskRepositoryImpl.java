/*
 * Reads and writes rows of t_cbs_archi_task on the base database route for archive, data-clean,
 * reverse and data-sync tasks. Every load builds a WHERE fragment plus a parameter list and passes
 * them to loadTaskList, which selects seventeen columns ordered by fid and maps each row by
 * position into an ArchiveTaskEntity. Status and node changes are conditional updates whose WHERE
 * names the expected current status or node, so the returned row count (0 or 1 for one id) tells
 * the caller whether the transition took place. Inserts create tasks in status UNEXECUTED with a
 * total count of 0.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.util.StringUtils;

/**
 * 归档任务执行器数据库操作实现类
 */
public class ArchiveTaskRepositoryImpl implements ArchiveTaskRepository, ArchiveLogable {

	/**
	 * Shared instance; the class declares no instance fields, so every caller of this object works
	 * against the same stateless code.
	 */
	public static final ArchiveTaskRepositoryImpl instance = new ArchiveTaskRepositoryImpl();

	/**
	 * 根据条件筛选未执行任务
	 * @param condition
	 * @param paramList
	 * @return
	 */
	@Override
	public List<ArchiveTaskEntity> loadUnexecutedTaskList(String condition, List<Object> paramList) {
		// The caller's condition is ANDed in front of the status filter, and the two status keys
		// are appended to the caller's own list after its values, so placeholders in condition are
		// bound first. Example: condition " fid = ? " with [42] gives " fid = ?  and  ftaskstatus
		// in(?,?)" bound to [42, UNEXECUTED, PAUSE].
		StringBuilder sql = new StringBuilder(); 
		if(condition != null) {
			// Values used in condition have to be written as ? placeholders and supplied in
			// paramList in the same order.
			sql.append(condition).append(" and ");
		}else {
			// With no condition the passed list is replaced, so any values it held are not bound.
			paramList = new ArrayList<Object>(2); 
		}
		sql.append(" ftaskstatus in(?,?)");
		paramList.add(ArchiveTaskStatusEnum.UNEXECUTED.getKey());
		paramList.add(ArchiveTaskStatusEnum.PAUSE.getKey());
		return this.loadTaskList(sql.toString(), paramList);
	}

	@Override
	public List<ArchiveTaskEntity> loadUnFinishedTaskList(String entitynumber) {
		List<Object> paramList = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		sql.append(" fentitynumber =? ");
		paramList.add(entitynumber);
		sql.append(" and ftaskstatus in(?,?,?,?)");
		paramList.add(ArchiveTaskStatusEnum.EXECUTING.getKey());
		paramList.add(ArchiveTaskStatusEnum.FAILED.getKey());
		paramList.add(ArchiveTaskStatusEnum.PAUSE.getKey());
		paramList.add(ArchiveTaskStatusEnum.SUSPENDED.getKey());
		return this.loadTaskList(sql.toString(), paramList);
	}

	/**
	 * 根据任务id筛选未执行任务
	 * @param taskId 任务id
	 * @return
	 */
	@Override
	public ArchiveTaskEntity loadUnexecutedTask(long taskId) {
		String condition = " fid = ? ";
		List<Object> paramList = new ArrayList<Object>(1);
		paramList.add(taskId);
		List<ArchiveTaskEntity> ret = this.loadUnexecutedTaskList(condition, paramList);
		return ret.isEmpty() ? null : ret.get(0);
	}
	
	/**
	 * The column order in the select must match the positional getters 1 to 17 below; adding or
	 * reordering a column means shifting every later index. Per the JDBC contract, getLong returns
	 * 0 for SQL NULL, so an empty fscheduleid, fconfigid or ftotalcount reads as 0.
	 */
	private List<ArchiveTaskEntity> loadTaskList(String condition, List<Object> paramList){
		StringBuilder sql = new StringBuilder();
		sql.append(" select ");
		sql.append(" fid,fentitynumber,ftasktype,ftasknode,ftaskstatus,fstarttime,fendtime,frunnode, ");
		sql.append(" fscheduleid,fbatchnum,fconfigid,ftotalcount,fprogress,fprogressdesc,fprogresssign,fcreatetime,fmodifytime ");
		sql.append(" from t_cbs_archi_task ");
		// A null condition loads every task in the table.
		if(condition != null) {
			sql.append(" where ").append(condition);
		}
		sql.append(" order by fid asc");
		return DB.query(DBRoute.base, sql.toString(), paramList.toArray(), rs -> {
			List<ArchiveTaskEntity> ret = new ArrayList<ArchiveTaskEntity>(100);
	    	while(rs.next()) {
	    		ArchiveTaskEntity taskEntity = new ArchiveTaskEntity();
	    		taskEntity.setId(rs.getLong(1));
	    		taskEntity.setEntitynumber(rs.getString(2));
	    		taskEntity.setTasktype(ArchiveTaskTypeEnum.from(rs.getString(3)));
	    		taskEntity.setTasknode(ArchiveTaskNodeEnum.from(rs.getString(4)));
	    		taskEntity.setTaskstatus(ArchiveTaskStatusEnum.from(rs.getString(5)));
	    		taskEntity.setStarttime(rs.getTimestamp(6));
	    		taskEntity.setEndtime(rs.getTimestamp(7));
	    		taskEntity.setRunnode(rs.getString(8));
	    		taskEntity.setScheduleid(rs.getLong(9));
	    		taskEntity.setBatchnum(rs.getString(10));
	    		taskEntity.setConfigid(rs.getLong(11));
	    		taskEntity.setTotalcount(rs.getLong(12));
	    		taskEntity.setProgress(rs.getString(13));
	    		taskEntity.setProgressdesc(rs.getString(14));
	    		taskEntity.setProgresssign(rs.getString(15));
	    		taskEntity.setCreatetime(rs.getTimestamp(16));
	    		taskEntity.setModifytime(rs.getTimestamp(17));
	    		ret.add(taskEntity);
	    	}
	    	return ret;
	    });
	}

	/**
	 * 根据任务id筛选任务
	 * 
	 * @param taskId
	 *            任务id
	 * @return 归档任务
	 */
	@Override
	public ArchiveTaskEntity loadTask(long taskId) {
		String condition = " fid = ?";
		List<Object> paramList = new ArrayList<Object>(1);
		paramList.add(taskId);
		List<ArchiveTaskEntity> ret = this.loadTaskList(condition, paramList);
		return ret.isEmpty() ? null : ret.get(0);
	}
	
	/**
	 * 设置任务结点
	 * @param taskId 任务id
	 * @param curNode 归档任务结点
	 * @param nextNode 新归档任务结点
	 * @return
	 */
	@Override
	public int setNextTaskNode(long taskId, ArchiveTaskNodeEnum curNode, ArchiveTaskNodeEnum nextNode) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_task ");
		sql.append(" set ftasknode = ? ");
		sql.append(" where fid = ? and ftasknode = ? ");
		return DB.update(DBRoute.base, sql.toString(), new Object[] {nextNode.getKey(), taskId, curNode.getKey()});
	}
	
	/**
	 * 设置任务状态为暂停
	 * @param taskId 任务id
	 * @return
	 */
	@Override
	public int setTaskPause(long taskId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_task ");
		sql.append(" set ftaskstatus = ? ");
		sql.append(" where fid = ? and ftaskstatus = ? and ftasknode in(?,?)");
		return DB.update(DBRoute.base, sql.toString(), new Object[] {ArchiveTaskStatusEnum.PAUSE.getKey(), taskId, 
				ArchiveTaskStatusEnum.EXECUTING.getKey(), ArchiveTaskNodeEnum.PKINSERT.getKey(), ArchiveTaskNodeEnum.DATAMIGRATE.getKey()});
	}

	/**
	 * 设置任务状态为不暂停
	 * @param taskId 任务id
	 * @return
	 */
	@Override
	public int setTaskContinue(long taskId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_task ");
		sql.append(" set ftaskstatus = ? ");
		sql.append(" where fid = ? and ftaskstatus in(?,?)");
		return DB.update(DBRoute.base, sql.toString(), new Object[] {ArchiveTaskStatusEnum.UNEXECUTED.getKey(), taskId, 
				ArchiveTaskStatusEnum.SUSPENDED.getKey(), ArchiveTaskStatusEnum.FAILED.getKey()});
	}
	@Override
	public int setTaskTerminated(long taskId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_task ");
		sql.append(" set ftaskstatus = ? ");
		sql.append(" where fid = ? and ftaskstatus in(?,?)");
		return DB.update(DBRoute.base, sql.toString(), new Object[] {ArchiveTaskStatusEnum.TERMINATED.getKey(), taskId, 
				ArchiveTaskStatusEnum.SUSPENDED.getKey(), ArchiveTaskStatusEnum.FAILED.getKey()});
	}

	/**
	 * 设置任务状态为未执行
	 * @param taskId 任务id
	 * @return
	 */
	@Override
	public int setTaskUnexecuted(long taskId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_task ");
		sql.append(" set ftaskstatus = ? ");
		sql.append(" where fid = ? and ftaskstatus in(?,?,?)");
		return DB.update(DBRoute.base, sql.toString(), new Object[] {ArchiveTaskStatusEnum.UNEXECUTED.getKey(), taskId, 
				ArchiveTaskStatusEnum.EXECUTING.getKey(), ArchiveTaskStatusEnum.PAUSE.getKey(), ArchiveTaskStatusEnum.FAILED.getKey()});
	}

	/**
	 * 设置任务状态为挂起
	 * @param taskId 任务id
	 * @return
	 */
	@Override
	public int setTaskSuspended(long taskId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_task ");
		sql.append(" set ftaskstatus = ? ");
		sql.append(" where fid = ? and ftaskstatus in(?,?)");
		return DB.update(DBRoute.base, sql.toString(), new Object[] {ArchiveTaskStatusEnum.SUSPENDED.getKey(), taskId, 
				ArchiveTaskStatusEnum.EXECUTING.getKey(), ArchiveTaskStatusEnum.PAUSE.getKey()});
	}

	/**
	 * 更新任务状态为执行中
	 * 
	 * @param taskId 任务id
	 * @param frunnode 执行的节点
	 * @return
	 */
	@Override
	public int updateExecuting(long taskId, String frunnode) {
		return this.setTaskstatus(taskId, 
				ArchiveTaskStatusEnum.UNEXECUTED, 
				ArchiveTaskStatusEnum.EXECUTING, 
				frunnode, 
				true, 
				false);
	}

	/**
	 * 更新任务状态为成功
	 * 
	 * @param taskId
	 *            任务id
	 * @return
	 */
	@Override
	public int updateSuccess(long taskId) {
		// Same effect as setTaskstatus with isEnd true: only an EXECUTING task becomes SUCCESS,
		// with fmodifytime and fendtime set. The two separate new Date() calls can differ by a few
		// milliseconds.
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_task ");
		sql.append(" set ftaskstatus = ?, fmodifytime = ? ");
		sql.append(", fendtime = ? ");
		sql.append(" where fid = ? and ftaskstatus = ? ");
		List<Object> paramList = new ArrayList<Object>(5);
		paramList.add(ArchiveTaskStatusEnum.SUCCESS.getKey());
		paramList.add(new Date());
		paramList.add(new Date());
		paramList.add(taskId);
		paramList.add(ArchiveTaskStatusEnum.EXECUTING.getKey());
		Object[] params = paramList.toArray();
		return DB.update(DBRoute.base, sql.toString(), params);
	}

	/**
	 * 更新任务状态
	 * 
	 * @param taskId
	 *            任务id
	 * @param curTaskstatus
	 *            当前任务状态
	 * @param nextTaskstatus
	 *            下一任务状态
	 * @return
	 */
	@Override
	public int setNextTaskstatus(long taskId, ArchiveTaskStatusEnum curTaskstatus,
			ArchiveTaskStatusEnum nextTaskstatus) {
		return this.setTaskstatus(taskId, 
				curTaskstatus, 
				nextTaskstatus, 
				null, 
				false, 
				false);
	}

	/**
	 * The SET fragments and their parameters are added under the same three tests and in the same
	 * order; changing one side without the other misaligns every later placeholder. Example:
	 * frunnode "n1", isStart true, isEnd false binds [next, now, "n1", now, taskId, cur], six
	 * values, within the capacity of seven that covers all flags set.
	 */
	private int setTaskstatus(long taskId, ArchiveTaskStatusEnum curTaskstatus,
			ArchiveTaskStatusEnum nextTaskstatus, String frunnode, boolean isStart, boolean isEnd) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_archi_task ");
		sql.append(" set ftaskstatus = ?,fmodifytime = ? ");
		if(!StringUtils.isEmpty(frunnode)) {
			sql.append(", frunnode = ? ");
		}
		if(isStart) {
			sql.append(", fstarttime = ? ");
		}
		if(isEnd) {
			sql.append( ", fendtime = ? ");
		}
		sql.append(" where fid = ? and ftaskstatus = ? ");

		List<Object> paramList = new ArrayList<Object>(7);
		paramList.add(nextTaskstatus.getKey());
		paramList.add(new Date());
		if(!StringUtils.isEmpty(frunnode)) {
			paramList.add(frunnode);
		}
		if(isStart) {
			paramList.add(new Date());
		}
		if(isEnd) {
			paramList.add(new Date());
		}
		paramList.add(taskId);
		paramList.add(curTaskstatus.getKey());
		Object[] params = paramList.toArray();
		return DB.update(DBRoute.base, sql.toString(), params); 
	}

	/**
	 * 在归档配置操作时检查任务完成情况
	 * @param configId 归档配置id
	 * @return
	 */
	@Override
	public boolean checkLastConfigEnd(long configId) {
		String condition = " fconfigid = ? ";
		List<Object> paramList = new ArrayList<Object>(6);
		paramList.add(configId);
		return this.checkLastEnd(condition, paramList);
	}

	/**
	 * 在归档方案操作时检查任务完成情况
	 * 
	 * @param scheduleId
	 *            归档方案id
	 * @return
	 */
	@Override
	public boolean checkLastScheduleEnd(long scheduleId) {
		String condition = " fscheduleid = ? ";
		List<Object> paramList = new ArrayList<Object>(6);
		paramList.add(scheduleId);
		return this.checkLastEnd(condition, paramList);
	}
	
	/**
	 * Counts tasks matching condition in any of five open statuses; SUCCESS and TERMINATED count
	 * as ended. The status keys are appended after the caller's values, matching the placeholder
	 * order in the SQL. True only if a row is read and the count is 0.
	 */
	private boolean checkLastEnd(String condition, List<Object> paramList) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select count(*) from t_cbs_archi_task ");
		sql.append(" where  ");
		sql.append(condition);
		sql.append(" and ftaskstatus in(?,?,?,?,?) ");
		paramList.add(ArchiveTaskStatusEnum.UNEXECUTED.getKey());
		paramList.add(ArchiveTaskStatusEnum.EXECUTING.getKey());
		paramList.add(ArchiveTaskStatusEnum.FAILED.getKey());
		paramList.add(ArchiveTaskStatusEnum.PAUSE.getKey());
		paramList.add(ArchiveTaskStatusEnum.SUSPENDED.getKey());
		return DB.query(DBRoute.base, sql.toString(), paramList.toArray(), rs -> {
			if (rs.next() && rs.getLong(1) == 0) {
				return true;
			}
			return false;
		});
	}

	/**
	 * 插入任务记录
	 * 
	 * @param batchnum
	 *            本次归档批次
	 * @param scheduleId
	 *            归档方案id
	 * @param scheduleConfigList
	 *            归档配置列表
	 * @return
	 */
	@Override
	public int insertTask(String batchnum, long scheduleId, List<ArchiveConfigEntity> scheduleConfigList) {
		StringBuilder sql = new StringBuilder();
		sql.append(" insert into t_cbs_archi_task(");
		sql.append(
				" fid,fscheduleid,fbatchnum,fconfigid,fentitynumber,ftasktype,ftotalcount,ftasknode,ftaskstatus,fcreatetime ");
		sql.append(" ) values( ");
		sql.append(" ?,?,?,?,?,?,?,?,?,? ");
		sql.append(" ) ");
		ArchiveTaskTypeEnum taskTypeEnum;
		ArchiveTaskNodeEnum taskNodeEnum;

		List<Object[]> paramsList = new ArrayList<Object[]>(scheduleConfigList.size());
		for (ArchiveConfigEntity config : scheduleConfigList) {
			if(ArchiveConfigMovingTypeEnum.CLEAR == config.getMovingType()) {
				taskTypeEnum = ArchiveTaskTypeEnum.DATACLEAN;
				taskNodeEnum = ArchiveTaskNodeEnum.PKINSERT;
			}else {
				taskTypeEnum = ArchiveTaskTypeEnum.ARCHIVE;
				taskNodeEnum = ArchiveTaskNodeEnum.TBSTRUCTCHK;
			}
			Object[] obj = new Object[] { 
					ID.genLongId(), 
					scheduleId, 
					batchnum, 
					config.getId(), 
					config.getEntitynumber(),
					taskTypeEnum.getKey(),
					0l,
					taskNodeEnum.getKey(),
					ArchiveTaskStatusEnum.UNEXECUTED.getKey(),
					new Date() };
			paramsList.add(obj);
		}

		DB.executeBatch(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true ,true), paramsList);
		// Returns the size of the input list, not a count reported by the database.
		return scheduleConfigList.size();
	}

	/**
	 * 插入反归档任务
	 * @param taskId 任务id
	 * @param batchnum
	 *            本次归档批次
	 * @param archiveEntityId
	 *            被归档单据配置id
	 * @param entityNumber
	 *            被归档主单业务对象标识
	 */
	@Override
	public void insertReverseTask(long taskId, String batchnum, long archiveEntityId, String entityNumber) {
		StringBuilder sql = new StringBuilder();
		sql.append(" insert into t_cbs_archi_task(");
		sql.append(
				" fid,fbatchnum,fconfigid,fentitynumber,ftasktype,ftotalcount,ftasknode,ftaskstatus,fcreatetime ");
		sql.append(" ) values( ");
		sql.append(" ?,?,?,?,?,?,?,?,? ");
		sql.append(" ) ");
		Object[] obj = new Object[] {
				taskId,
				batchnum, 
				archiveEntityId, 
				entityNumber,
				ArchiveTaskTypeEnum.UNARCHIVE.getKey(),
				0l,
				ArchiveTaskNodeEnum.TBSTRUCTCHK.getKey(),
				ArchiveTaskStatusEnum.UNEXECUTED.getKey(),
				new Date()
						};
		DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true ,true), obj);
	}

	/**
	 * Creates one DATASYNC task per entity number in baseSet, all with the same configId and
	 * batch, starting at TBSTRUCTCHK without a schedule id.
	 */
	@Override
	public int insertBdDatasyncTask(String batchnum, long configId, Set<String> baseSet) {
		StringBuilder sql = new StringBuilder();
		sql.append(" insert into t_cbs_archi_task(");
		sql.append(
				" fid,fbatchnum,fconfigid,fentitynumber,ftasktype,ftotalcount,ftasknode,ftaskstatus,fcreatetime ");
		sql.append(" ) values( ");
		sql.append(" ?,?,?,?,?,?,?,?,? ");
		sql.append(" ) ");
		// An empty set skips the database entirely and returns 0.
		if (baseSet.size() > 0) {
			List<Object[]> paramsList = new ArrayList<Object[]>(baseSet.size());
			for (String entityNumber : baseSet) {
				Object[] obj = new Object[] { 
						ID.genLongId(), 
						batchnum, 
						configId,
						entityNumber,
						ArchiveTaskTypeEnum.DATASYNC.getKey(),
						0l,
						ArchiveTaskNodeEnum.TBSTRUCTCHK.getKey(),
						ArchiveTaskStatusEnum.UNEXECUTED.getKey(),
						new Date() };
				paramsList.add(obj);
			}
			
			DB.executeBatch(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true ,true), paramsList);
		}
		return baseSet.size();
	}
	
	@Override
	public void incTotalCount(long taskId, long incCount) {
		String sql = "update t_cbs_archi_task set ftotalcount= ftotalcount + ? where fid =? ";
		Object[] parmas = {incCount, taskId};
		sql = ArchiveUtil.wrapSQL(sql, true, true);
		DB.execute(DBRoute.base, sql, parmas);
	}

	@Override
	public long getScheduleByEntitynumber(String entitynumber) { 
		StringBuilder sql = new StringBuilder();
		sql.append(" select A.fid ");
		sql.append(" from t_cbs_archi_schedule A , t_cbs_archi_scheduleentry B , t_cbs_archi_config C  ");
		sql.append(" where A.fid = B.fid and B.fconfigid = C.fid and C.fentitynumber = ?  ");
		return (long) DB.query(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[]{entitynumber}, rs -> {return rs.next() ? rs.getLong(1) : 0l;});
	}
	
}
