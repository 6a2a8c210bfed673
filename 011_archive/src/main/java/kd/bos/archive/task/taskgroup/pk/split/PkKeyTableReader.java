/*
 * Streams every primary key of one split task's archive pk table to a RecordSender, page by page
 * in ascending fid order. The constructor resolves the table name from the key config's table and
 * the task's seq. startRead then pages by key: each query asks for up to PAGE_SIZE fids greater
 * than the last one seen and sends each as a one-column RowRecord tagged with the task index. The
 * last fid of each page becomes the lower bound of the next query.
 */
package kd.bos.archive.task.taskgroup.pk.split;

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
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.ksql.shell.KDResultSetUnwrapper;

/**
 * 主键索引表数据读取
 */
public class PkKeyTableReader implements Reader {
    private Configuration configuration;
    private ArchiveSplitTaskEntity splitTaskEntity;
    private ArchiveConfig keyConfig;
    /**
     * Resume point: when null, the first page starts from the smallest fid; otherwise it starts
     * from the first fid after this value.
     */
    private Object lastPk;          //上次最后一个fid
    private String keyMvTable;

    public PkKeyTableReader(ArchiveSplitTaskEntity splitTaskEntity, Configuration configuration, ArchiveConfig keyConfig,
                            Object lastPk) {
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
        this.keyConfig = keyConfig;
        this.lastPk = lastPk;
        keyMvTable = ArchiveName.of(this.keyConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq());
    }

    @Override
    public void startRead(final RecordSender recordSender) {
        // 读取归档主键索引数据
        Object fromPK = lastPk;
        // Ends only on a short page. E.g. with PAGE_SIZE 1000 and 2500 rows, pages of 1000, 1000
        // and 500 are read, and the 500 stops the loop; with exactly 2000 rows a third, empty
        // query is needed.
        while (true) {
            List<Object> paramList = new ArrayList<>(2);
            StringBuilder sql = new StringBuilder(128);
            sql.append("select top ").append(ArchiveConstant.PAGE_SIZE).append(" fid ");
            sql.append(" from ").append(keyMvTable);
            if (fromPK != null) {
                sql.append(" where fid > ? ");
                paramList.add(fromPK);
            }
            sql.append(" order by fid asc ");
            String wrappedSql = ArchiveUtil.wrapSQL(sql.toString(), false, true);
            AtomicInteger finalSize = new AtomicInteger();

            // The callback returns the page's last fid (null on an empty page), which becomes the
            // lower bound of the next iteration.
            fromPK = DB.query(configuration.getFromRoute(), wrappedSql, paramList.toArray(), rs -> {
                rs =  rs.unwrap(KDResultSetUnwrapper.class).get().getInternalResultSet();
                // This local shadows the field, which is never updated, so the constructor's value
                // serves only as the first lower bound.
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
            if (finalSize.get() < ArchiveConstant.PAGE_SIZE) {
                return;
            }
        }
    }
}
