package kd.bos.archive.repository.impl;

import java.util.Date;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.repository.ArchiveScheduleRecordRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * One row per run of an archive schedule (its batch, the tasks made and a description), in
 * t_cbs_archi_schedule_rcd.
 */
public class ArchiveScheduleRecordRepositoryImpl implements ArchiveScheduleRecordRepository {

    public static final ArchiveScheduleRecordRepositoryImpl instance = new ArchiveScheduleRecordRepositoryImpl();

    @Override
    public void insertScheduleRecord(long recordId, long scheduleId, String batchnum, int taskCount, String desc) {
        String sql = "insert into t_cbs_archi_schedule_rcd(fid,fscheduleid,fbatchnum,ftaskcount,fdesc,fcreatetime) values (?,?,?,?,?,?)";
        DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql, true, true),
                new Object[]{recordId, scheduleId, batchnum, taskCount, desc, new Date()});
    }
}
