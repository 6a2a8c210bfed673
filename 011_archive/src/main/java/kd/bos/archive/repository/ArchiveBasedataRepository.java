package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveBasedataEntity;
import kd.bos.archive.repository.impl.ArchiveBasedataRepositoryImpl;

public interface ArchiveBasedataRepository {

    public static ArchiveBasedataRepository get() {
        return ArchiveBasedataRepositoryImpl.instance;
    }

    /**
     * The archive routes the base data entity has been synchronised to; null when none.
     */
    List<String> loadArchivBasedata(String entitynumber);

    ArchiveBasedataEntity loadArchiveBasedata(String entitynumber, String archiveRoute);

    void insertBasedata(String entitynumber, String archiveRoute);
}
