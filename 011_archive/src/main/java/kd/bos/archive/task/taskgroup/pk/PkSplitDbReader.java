/*
 * Pages through the pk middle table for one split task and forwards each id as a one-column
 * RowRecord to the RecordSender. It reads ids in ascending order between the task's head and tail
 * pk, limited to the task's index. The last id of each page becomes the exclusive lower bound of
 * the next query, so a non-null lastPk passed in lets the read resume after that id. Reading stops
 * at the first page with fewer than PAGE_SIZE rows.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.tablemanager.ArchiveName;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.ksql.shell.KDResultSetUnwrapper;

/**
 * @descriptions: pk分主表任务读取pk
 */
public class PkSplitDbReader implements Reader {

    private Configuration configuration;
    private ArchiveSplitTaskEntity splitTaskEntity;
    private Object lastPk;
    private String mainMvTable;

    /**
     * @param: lastPk 上次读取的 pk
     */
    public PkSplitDbReader(ArchiveSplitTaskEntity splitTaskEntity, Configuration configuration, Object lastPk) {
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
        this.lastPk = lastPk;
        // The table name comes from the main table and the config suffix; it is built once and
        // reused for every page query.
        this.mainMvTable = ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix());
    }

    @Override
    public void startRead(RecordSender recordSender) {
        // A null start means begin at the task's headpk, while a non-null value resumes strictly
        // after that id.
        Object fromPK = this.lastPk;
        while (true) {
            List<Object> paramList = new ArrayList<>(2);
            StringBuilder sql = new StringBuilder(128);
            sql.append("select top ").append(ArchiveConstant.PAGE_SIZE).append(" fid ");
            sql.append(" from ").append(mainMvTable);
            sql.append(" where ");

            // The first page uses an inclusive bound so the head id itself is read, and later
            // pages use an exclusive bound so the previous page's last id is not sent twice.
            if (fromPK != null) {
                sql.append(" fid > ? ");
                paramList.add(fromPK);
            } else {
                sql.append(" fid >= ? ");
                paramList.add(Long.valueOf(this.splitTaskEntity.getHeadpk()));
            }
            //加上结束pk，这个splitpk只能属于当前区间
            sql.append(" and fid <= ? ");
            paramList.add(Long.valueOf(this.splitTaskEntity.getTailpk()));
            // The findex filter keeps rows of other task indexes that share the same id range out
            // of this read.
            sql.append(" and findex = ? ");
            paramList.add(this.splitTaskEntity.getIndex());
            sql.append(" order by fid asc ");
            String wrappedSql = ArchiveUtil.wrapSQL(sql.toString(), false, true);

            // The row count is kept in an AtomicInteger because the query lambda can only capture
            // an effectively final variable.
            AtomicInteger finalSize = new AtomicInteger();
            // The callback returns the last id it read, and that id becomes the next page's lower
            // bound. Example with PAGE_SIZE 3 and ids 5..9: the first page sends 5, 6, 7 and
            // returns 7, then the second page sends 8, 9 and stops the loop.
            fromPK = DB.query(this.configuration.getFromRoute(), wrappedSql, paramList.toArray(), rs -> {
                rs = rs.unwrap(KDResultSetUnwrapper.class).get().getInternalResultSet();
                Object lastPk = null;
                while (rs.next()) {
                    RowRecord rowRecord = new RowRecord(1);
                    Object pkValue = rs.getObject(1);
                    lastPk = pkValue;
                    rowRecord.setPk(pkValue);
                    rowRecord.setIndex(splitTaskEntity.getIndex());
                    rowRecord.setColumn(0, pkValue);
                    recordSender.sendToWriter(rowRecord);
                    finalSize.getAndIncrement();
                }
                return lastPk;
            });
            // A page that is exactly full causes one more query, which may return no rows; fromPK
            // then becomes null, but the loop ends here before it is used.
            if (finalSize.get() < ArchiveConstant.PAGE_SIZE) {
                break;
            }
        }
    }
}
