package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.repository.impl.ArchiveEntityRepositoryImpl;

public interface ArchiveEntityRepository {

    public static ArchiveEntityRepository get(){
        return ArchiveEntityRepositoryImpl.instance;
    }

    List<ArchiveEntityEntity> loadArchiveEntityList(String sqlWhere, List<Object> params);

    ArchiveEntityEntity loadArchiveEntity(long id);

    ArchiveEntityEntity loadArchiveEntity(String entitynumber, String archiveNumber);

    List<String> loadArchiveEntity(String entitynumber);

    boolean checkEntityExist(String entitynumber, String archiveNumber);

    void insertEntity(String entityNumer, String entityName, long appId);

    void incArchiveCount(long id, long totalCount);

    void incReverseCount(long id, long totalReverseCount);

}
