/*
 * Writes unarchive request records to t_cbs_archi_reverse_rcd on the base route, one insert per
 * call.
 */
package kd.bos.archive.repository.impl;

import java.util.Date;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.repository.ArchiveReverseRecordRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The unarchive requests (batch and bill count per archived entity), in t_cbs_archi_reverse_rcd.
 */
public class ArchiveReverseRecordRepositoryImpl implements ArchiveReverseRecordRepository {

    public static final ArchiveReverseRecordRepositoryImpl instance = new ArchiveReverseRecordRepositoryImpl();

    @Override
    public void insertReverseRecord(long recordId, long archiveEntityId, String batchnum, long billCount) {
        // The caller supplies the record id. Only the creation time is added here, taken from the
        // clock at insert time.
        String sql = "insert into t_cbs_archi_reverse_rcd(fid,fentityid,fbatchnum,fbillcount,fcreatetime) values (?,?,?,?,?)";
        DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql, true, true),
                new Object[]{recordId, archiveEntityId, batchnum, billCount, new Date()});
    }
}
