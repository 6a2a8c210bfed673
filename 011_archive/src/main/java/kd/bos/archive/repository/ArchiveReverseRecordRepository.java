/*
 * Records an unarchive request. get() returns the one shared implementation, which inserts into
 * t_cbs_archi_reverse_rcd.
 */
package kd.bos.archive.repository;

import kd.bos.archive.repository.impl.ArchiveReverseRecordRepositoryImpl;

public interface ArchiveReverseRecordRepository {

    public static ArchiveReverseRecordRepository get() {
        return ArchiveReverseRecordRepositoryImpl.instance;
    }

    void insertReverseRecord(long recordId, long archiveEntityId, String batchnum, long billCount);
}
