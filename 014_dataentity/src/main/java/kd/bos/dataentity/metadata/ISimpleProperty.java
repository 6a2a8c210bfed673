/*
 * Contract for a scalar property mapped to a database column, adding reset, serialization,
 * localization, primary-key, column-type and encryption queries.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

public abstract interface ISimpleProperty
  extends IDataEntityProperty
{
  public abstract void resetValue(Object dataEntity);
  
  public abstract boolean shouldSerializeValue(Object dataEntity);
  
  public abstract boolean isLocalizable();
  
  public abstract boolean isPrimaryKey();
  
  public abstract int getDbType();
  
  public abstract boolean isEncrypt();
  
  public abstract void setDirty(Object dataEntity, boolean shouldCheckAccessControl);
  
  public default long getPrivacyType(){
	  return 0l;
  }
  
  /**
   * The default save value is the stored value via getValueFast. ICreateTimeProperty,
   * IModifyTimeProperty and IModifierProperty override this to supply or stamp a time or user
   * first.
   */
  public default Object getSaveValue(Object dataEntity, OperateOption option, RowOperateType rowType){
	  return this.getValueFast(dataEntity);
  }
  
  /**
   * Returns a new, empty DbMetadataColumn on each call; the privacy type and estimated length both
   * default to 0.
   */
  public default DbMetadataColumn createDBColumn(){
	  return new DbMetadataColumn();
  }
  
  public default long getEstimatedLen(){
	  return 0l;
  }
}
