/*
 * Stamps the current user id into the modifier field before the save value is read.
 */
package kd.bos.dataentity.metadata;

import java.sql.Types;

import kd.bos.dataentity.OperateOption;

public abstract interface IModifierProperty extends ISimpleProperty
{
	@Override
   public default Object getSaveValue(Object dataEntity, OperateOption option, RowOperateType rowType) {
		// Both switches must parse as "true". The option variable defaults to "true" and the
		// system property to "false", so stamping stays off until enable.update.modify.property is
		// set; option must be non-null because it is read first.
		boolean option_update = Boolean.parseBoolean(option.getVariableValue("updateModifyDate", "true"));
		boolean globe_update  = Boolean.parseBoolean(System.getProperty("enable.update.modify.property",  "false"));
    	if(option_update && globe_update ){
	    	if(this.getDbType() == Types.BIGINT) {
		    	// BIGINT columns parse currentUserId as a long, defaulting to "0", and a
		    	// non-numeric value throws NumberFormatException. Example: "1001" stores 1001L and
		    	// getValueFast then returns it; "0" leaves the field unchanged.
		    	Long modify = Long.parseLong(option.getVariableValue("currentUserId", "0"));
		    	if(modify != 0l) {
		    		this.setValue(dataEntity, modify);
		    	}
		    	return ISimpleProperty.super.getSaveValue(dataEntity, option, rowType);
	    	}else {
	    		Object modify = option.getVariableValue("currentUserId", null);
	    		if(modify != null) {
	    			this.setValue(dataEntity, modify);
	    		}
	    		return ISimpleProperty.super.getSaveValue(dataEntity, option, rowType);
	    	}
    	}else {
    		return ISimpleProperty.super.getSaveValue(dataEntity, option, rowType);
    	}
    }

}
