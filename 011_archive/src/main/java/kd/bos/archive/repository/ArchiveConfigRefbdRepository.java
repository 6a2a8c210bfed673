/*
 * Declares loading a configuration's refbd records and bulk-correcting archived master data
 * counts; get() returns the instance held statically by the implementation.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveConfigRefbdEntity;
import kd.bos.archive.repository.impl.ArchiveConfigRefbdRepositoryImpl;

public interface ArchiveConfigRefbdRepository {

    public static ArchiveConfigRefbdRepository get(){
        return ArchiveConfigRefbdRepositoryImpl.instance;
    }

    List<ArchiveConfigRefbdEntity> loadConfigRefbdList(long configId);

    // 删除多余的已归档主数据数量
    void delSurplusNum(List<Long> ids);

    // 新增缺失的已归档主数据数量
    void insertLackedNum(List<Object[]> params);
}
