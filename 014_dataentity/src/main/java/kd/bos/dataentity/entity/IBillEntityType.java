package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The type of a bill; its bill number property is named by getBillNo.
 */
public interface IBillEntityType extends IDataEntityType {
    String getBillNo();
}
