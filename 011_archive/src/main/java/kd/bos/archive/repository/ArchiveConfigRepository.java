/*
 * Declares lookups of archive configurations by entity number, by id and by schedule. Callers
 * reach it through get(), which returns the implementation's static instance.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.repository.impl.ArchiveConfigRepositoryImpl;

public interface ArchiveConfigRepository {

    public static ArchiveConfigRepository get(){
        return ArchiveConfigRepositoryImpl.instance;
    }

    List<ArchiveConfigEntity> loadConfigList(String entitynumber);

    ArchiveConfigEntity loadConfig(long configId);

    List<ArchiveConfigEntity> loadScheduleConfigList(long scheduleId);


}
