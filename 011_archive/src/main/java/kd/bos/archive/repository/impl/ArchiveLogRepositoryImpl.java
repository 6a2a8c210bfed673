/*
 * Writes archive operation log lines to t_cbs_archi_log. The first overload builds the row itself:
 * it prefixes a millisecond timestamp, truncates the text, generates an id and also writes the
 * line to the application log. The second inserts a prepared ArchiveLogBody as given, using its
 * own id and date, with no prefix, truncation or logging. Callers share the single static
 * instance.
 */
package kd.bos.archive.repository.impl;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.mq.ArchiveLogBody;
import kd.bos.archive.repository.ArchiveLogRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.xdb.util.DateUtil;

/**
 * 归档日志
 */
public class ArchiveLogRepositoryImpl implements ArchiveLogRepository, ArchiveLogable {

    public static final ArchiveLogRepositoryImpl instance = new ArchiveLogRepositoryImpl();

    @Override
    public void insertLog(long taskId, String entityName, String logStr, String progresstype) {
        String sql = "insert into t_cbs_archi_log(fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime) values (?,?,?,?,?,?)";

        // A null progress type is stored as an empty string.
        if (null == progresstype) {
            progresstype = "";
        }

        SimpleDateFormat sdf = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // The prefix adds 26 characters: brackets, a space and a 23-character timestamp. These
        // count toward the length limit below.
        logStr = "[" + sdf.format(new Date()) + "] " + logStr;
        long id = ID.genLongId();

        // Text longer than 1333 characters, prefix included, keeps only its first 1333, so a
        // 2000-character line loses its last 667.
        int N = 1333;
        if(logStr.length()>N){
            logStr = logStr.substring(0,N);
        }

        DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql, true, true),
                new Object[]{id, taskId, entityName, logStr, progresstype, new Date()});

        if (log.isInfoEnabled()) {
            // The application log gets the prefixed and truncated text, the same text stored in
            // the row.
            log.info(MessageFormat.format("ArchiveLog, taskId:{0}, entitynumber:{1}, progresstype:{2}, log:{3}",
                    taskId, entityName, progresstype, logStr));
        }
    }

    @Override
    public void insertLog(ArchiveLogBody logBody) {
        String sql = "insert into t_cbs_archi_log(fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime) values (?,?,?,?,?,?)";
        // The body's log text is stored as is, so its length is not limited here as it is in the
        // other overload.
        DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql, true, true),
                new Object[]{logBody.getId(), logBody.getTaskId(), logBody.getEntityName(), logBody.getLog(), logBody.getProgresstype(), logBody.getDate()});
    }
}
