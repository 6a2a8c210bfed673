/*
 * Writes one buffered batch of keys and their indexes into the main table's archive key table,
 * then records progress. On MySQL it uses replace into, so a rerun overwrites existing rows. On
 * other databases it probes the first key and, if that key is present, deletes all keys of the
 * batch before a plain insert. After the write, the progress keeps the batch's last key as toPk
 * and is stored.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.tablemanager.ArchiveName;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;

public class PkForwardWriter extends PkWriterAbst {

    public PkForwardWriter(Configuration configuration, IProgress progress) {
        super(configuration, progress);
    }

    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
        ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());
        String mainMvTable = mainTN.getArchivePkmTable(configuration.getConfigEntity().getSuffix());
        int size = writerBuffer.size();

        // Assumes a non-empty buffer; the first and last keys give the bounds shown in the
        // progress text.
        Object fromPk = writerBuffer.get(0).getPk();
        Object lastPk = writerBuffer.get(size - 1).getPk();

        // Each getPkAndIndex array fills the two placeholders fid and findex, in that order.
        List<Object[]> paramsList = writerBuffer.stream().map(RowRecord::getPkAndIndex).collect(Collectors.toList());

        // 插入之前，先根据表主键看看是否已经存在
        StringBuilder sql = new StringBuilder(128);
        sql.setLength(0);
        if (DBType.MySQL == dbType) {
            sql.append("replace into ").append(mainMvTable).append("(fid,findex) values(?,?)");
        } else {
            // Only the first key is probed; if it is present the batch is treated as a rerun and
            // its keys are deleted first.
            if (existsPK(configuration.getFromRoute(), mainMvTable, "fid", paramsList.get(0)[0])) {
                // 说明是重复执行
                deleteDuplicate(mainMvTable, writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
            }
            sql.append("insert into ").append(mainMvTable).append("(fid,findex) values(?,?)");
        }
        DB.executeBatch(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);
        //更新进度
        progress.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_2", "pk中间表数据生成:fromPK={0}, toPK={1}, pks={2}", new Object[]{fromPk, lastPk, size}));
        // Set after the batch write, to the last key of this batch.
        progress.setToPk(lastPk);
        progress.store();
    }

}
