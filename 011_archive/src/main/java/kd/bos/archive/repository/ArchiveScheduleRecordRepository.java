/*
 * Records one run of an archive schedule. get() returns the one shared implementation, which adds
 * the creation time.
 */
package kd.bos.archive.repository;

import kd.bos.archive.repository.impl.ArchiveScheduleRecordRepositoryImpl;

public interface ArchiveScheduleRecordRepository {

    public static ArchiveScheduleRecordRepository get() {
        return ArchiveScheduleRecordRepositoryImpl.instance;
    }

    void insertScheduleRecord(long recordId, long scheduleId, String batchnum, int taskCount, String desc);
}
