/*
 * Declares reads and updates of archived-entity records, keyed by id or by entity number with an
 * archive route. The free-form lookup takes a where clause with its parameter list. Counts change
 * by increments rather than absolute values. get() returns the implementation's static instance.
 */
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

    ArchiveEntityEntity loadArchiveEntity(String entitynumber, String archiveRoute);

    List<String> loadArchiveEntity(String entitynumber);

    boolean checkEntityExist(String entitynumber, String archiveRoute);

    void insertEntity(String entityNumber, String archiveRoute, long archiveCount);

    void incArchiveCount(long id, long incCount);

    void incReverseCount(long id, long incCount);

}
