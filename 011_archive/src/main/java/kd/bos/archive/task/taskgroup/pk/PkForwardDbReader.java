/*
 * Reads primary keys of the configured main table through plain SQL, one page at a time in
 * ascending key order, and sends each key to the writer as a one-column RowRecord. Each page is a
 * keyset query that starts after the last key of the previous page. When a maximum modify time is
 * configured, it also keeps only rows modified after that time. Reading starts after the lastPk
 * given to the constructor, or from the first row when it is null, and stops at the first page
 * shorter than PAGE_SIZE.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.ksql.shell.KDResultSetUnwrapper;

public class PkForwardDbReader implements Reader {

    private Configuration configuration;
    /**
     * Key to resume after; null means start from the first row. The field is never updated,
     * because the loop keeps its own cursor.
     */
    private Object       lastPk;

    public PkForwardDbReader(Configuration configuration, Object lastPk) {
        this.configuration = configuration;
        this.lastPk = lastPk;
    }

    @Override
    public void startRead(final RecordSender recordSender) {
        Date maxModifytime = configuration.getMaxModifytime();
        String pkField = configuration.getRootDT().getPrimaryKey().getAlias();

        Object fromPK = lastPk;
        while (true) {
            // Condition and parameters are rebuilt on each pass, so the placeholders always match
            // paramList for the current fromPK.
            StringBuilder condition = new StringBuilder(256);
            final List<Object> paramList = new ArrayList<>(2);
            if (maxModifytime != null) {
                // With both filters set the clause reads where fmodifytime > ? and <pk> > ?, with
                // the parameters in that same order.
                condition.append(" fmodifytime > ? ");
                paramList.add(maxModifytime);
            }
            if (fromPK != null) {
                if (condition.toString().length() > 0) {
                    condition.append(" and ");
                }

                condition.append(pkField).append(">?");
                paramList.add(fromPK);
            }
            if (condition.toString().length() > 0) {
                condition.insert(0, " where ");
            }

            StringBuilder sql = new StringBuilder(128);
            // Keyset paging: top PAGE_SIZE ordered by the key, so the next page begins right after
            // the largest key already sent.
            sql.append("select top ").append(ArchiveConstant.PAGE_SIZE).append(" ").append(pkField);
            sql.append(" from ").append(configuration.getMainTable());
            if (condition != null && condition.length() > 0) {
                sql.append(condition);
            }
            sql.append(" order by ").append(pkField);
            String wrappedSql = ArchiveUtil.wrapSQL(sql.toString(), false, false);
            final AtomicInteger finalSize = new AtomicInteger();
            // The callback returns the last key read, which becomes the next lower bound; an empty
            // page returns null, but the size check below then ends the loop.
            fromPK = DB.query(configuration.getFromRoute(), wrappedSql, paramList.toArray(), (ResultSet resultSet) -> {
                resultSet = resultSet.unwrap(KDResultSetUnwrapper.class).get().getInternalResultSet();
                // This lastPk belongs to the lambda and hides the field; the field keeps its start
                // value.
                Object lastPk = null;
                while (resultSet.next()) {
                    RowRecord rowRecord = new RowRecord(1);
                    Object pkValue = resultSet.getObject(1);
                    lastPk = pkValue;
                    rowRecord.setPk(pkValue);
                    // The key is both the record's pk and its only column.
                    rowRecord.setColumn(0, pkValue);
                    recordSender.sendToWriter(rowRecord);

                    finalSize.getAndIncrement();
                }

                return lastPk;
            });

            // A short page means no rows remain; if the row count is an exact multiple of
            // PAGE_SIZE, one extra query returns zero rows and ends the loop.
            if (finalSize.get() < ArchiveConstant.PAGE_SIZE) {
                return;
            }
        }

    }

}
