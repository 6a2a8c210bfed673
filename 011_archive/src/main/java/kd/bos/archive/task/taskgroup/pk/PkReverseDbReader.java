/*
 * Pages through the bill ids recorded for the current task in t_cbs_archi_reverse_mvrcd on the
 * base route, in ascending fbillid order, and sends each id as a one-column RowRecord. Each query
 * takes PAGE_SIZE ids after the last id of the previous page. It starts after the constructor's
 * lastPk, or from the first id when that is null, and stops at the first short page.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ksql.shell.KDResultSetUnwrapper;

public class PkReverseDbReader implements Reader {

    private Configuration configuration;
    private Object       lastPk;

    public PkReverseDbReader(Configuration configuration, Object lastPk) {
        this.configuration = configuration;
        this.lastPk = lastPk;
    }

    @Override
    public void startRead(final RecordSender recordSender) {

        // 如果lastPk为空，不加主键条件，从头读取
        Object fromPK = lastPk;
        while (true) {
            StringBuilder sql = new StringBuilder(128);
            sql.append(" select top ").append(ArchiveConstant.PAGE_SIZE).append(" fbillid from t_cbs_archi_reverse_mvrcd ");
            sql.append(" where ftaskid = ? ");

            final List<Object> paramList = new ArrayList<>(1);
            // The task id is always the first parameter and the resume id the second.
            paramList.add(configuration.getTaskEntity().getId());
            if (fromPK != null) {
                sql.append(" and fbillid > ? ");
                paramList.add(fromPK);
            }
            sql.append(" order by fbillid ");
            String wrappedSql = ArchiveUtil.wrapSQL(sql.toString(), false, true);
            final AtomicInteger finalSize = new AtomicInteger();
            // Runs on DBRoute.base, not on the configured source route. The callback returns the
            // page's last id as the next lower bound, or null on an empty page.
            fromPK = DB.query(DBRoute.base, wrappedSql, paramList.toArray(), (ResultSet resultSet) -> {
                resultSet = resultSet.unwrap(KDResultSetUnwrapper.class).get().getInternalResultSet();
                Object lastPk = null;
                while (resultSet.next()) {
                    RowRecord rowRecord = new RowRecord(1);
                    Object pkValue = resultSet.getObject(1);
                    lastPk = pkValue;
                    rowRecord.setPk(pkValue);
                    rowRecord.setColumn(0, pkValue);
                    recordSender.sendToWriter(rowRecord);

                    finalSize.getAndIncrement();
                }

                return lastPk;
            });

            // Fewer than PAGE_SIZE ids means none remain for this task.
            if (finalSize.get() < ArchiveConstant.PAGE_SIZE) {
                return;
            }
        }

    }
}
