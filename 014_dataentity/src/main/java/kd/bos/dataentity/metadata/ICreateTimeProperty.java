/*
 * Supplies the current time as the save value when a row is inserted; for other row types it falls
 * back to the property's stored value.
 */
package kd.bos.dataentity.metadata;

import java.util.Date;

import kd.bos.dataentity.OperateOption;

public abstract interface ICreateTimeProperty
  extends ISimpleProperty
{
 @Override
 public default Object getSaveValue(Object dataEntity, OperateOption option, RowOperateType rowType)
  {
    if (rowType == RowOperateType.Insert) {
      // The new Date is returned but not written into the entity, unlike IModifyTimeProperty,
      // which stores the time before reading it back.
      return new Date();
    }
    return ISimpleProperty.super.getSaveValue(dataEntity, option, rowType);
  }
  
  
}
