package kd.bos.dts.init;

import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.orm.datasync.OperationType;

/**
 * Applies a config change at its destination: the entity's index fields, the initial import, a
 * change of fields, the removal of the entity's data.
 */
public interface Initialize {
    boolean isSkip(SyncConfigCompareInfo compare);

    void initCreateEntityMeta(SyncConfigCompareInfo compare);

    void initImportEntityData(SyncConfigCompareInfo compare);

    void updateEntity(SyncConfigCompareInfo compare);

    void deleteEntity(SyncConfigCompareInfo compare);

    void notifyEndInit(OperationType operationType, String entityNumber);
}
