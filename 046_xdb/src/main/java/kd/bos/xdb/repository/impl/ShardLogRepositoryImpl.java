/*
 * Both overloads end in the same insert. The field-wise one builds an OperationLogBody with a
 * fresh IDUtil id and the current time. The body one binds its six getters in the column order of
 * INSERT.
 */
package kd.bos.xdb.repository.impl;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.mq.OperationLogBody;
import kd.bos.xdb.repository.ShardLogRepository;
import kd.bos.xdb.service.ActionUtil;

/**
 * Writes sharding task log lines into t_cbs_shard_log.
 */
public class ShardLogRepositoryImpl implements ShardLogRepository {

    public static final ShardLogRepositoryImpl instance = new ShardLogRepositoryImpl();

    private static final String INSERT = "insert into t_cbs_shard_log(fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime) values (?,?,?,?,?,?)";

    @Override
    public void insertOperationLog(long taskId, String entityNumber, String log, String progresstype) {
        // A null progress type is stored as an empty string, so this path never writes a null
        // fprogresstype.
        insertOperationLog(new OperationLogBody(IDUtil.id(), taskId, entityNumber, log, progresstype == null ? "" : progresstype, new Date()));
    }

    @Override
    public void insertOperationLog(OperationLogBody log) {
        DB.execute(DBRoute.base, ActionUtil.wrapSQL(INSERT, true, true), new Object[] { log.getId(), log.getTaskId(),
                log.getEntitynumber(), log.getLog(), log.getProgresstype(), log.getCreatetime() });
    }
}
