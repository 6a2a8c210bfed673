/*
 * Writes the current time into the modify-time field when both update switches are on, then
 * returns the field's value as the save value.
 */
package kd.bos.dataentity.metadata;

import java.util.Date;

import kd.bos.dataentity.OperateOption;

public abstract interface IModifyTimeProperty
  extends ISimpleProperty
{
	@Override
  public default Object getSaveValue(Object dataEntity, OperateOption option, RowOperateType rowType)
  {
    // Same switches as IModifierProperty: updateModifyDate defaults to "true" and
    // enable.update.modify.property to "false". If either is false, the stored value is returned
    // unchanged.
    boolean option_update = Boolean.parseBoolean(option.getVariableValue("updateModifyDate", "true"));
    boolean globe_update  = Boolean.parseBoolean(System.getProperty("enable.update.modify.property",  "false"));    
    if(option_update && globe_update ){
    	this.setValue(dataEntity, new Date());  
    	return ISimpleProperty.super.getSaveValue(dataEntity, option, rowType);
    }else {
    	return ISimpleProperty.super.getSaveValue(dataEntity, option, rowType);
    }
   
  }
}
