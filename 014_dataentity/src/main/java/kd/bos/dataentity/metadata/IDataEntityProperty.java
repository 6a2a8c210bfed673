/*
 * Base contract for one property of an entity type: its owning type, value access on an entity
 * object, its declared Java type, read-only flag and ordinal, and emptiness and default-value
 * checks.
 */
package kd.bos.dataentity.metadata;

public abstract interface IDataEntityProperty
  extends IMetadata
{
  public abstract IDataEntityType getParent();
  
  public abstract Object getValueFast(Object dataEntity);
  
  public abstract void setValueFast(Object dataEntity, Object value);
  
  public abstract Object getValue(Object dataEntity);
  
  public abstract void setValue(Object dataEntity, Object value);
  
  public abstract Class<?> getPropertyType();
  
  public abstract boolean getReadOnly();
  
  public abstract int getOrdinal();
  
  public abstract boolean hasDefaultValue();
  
  public abstract boolean isEmpty(Object dataEntity);
  
  /**
   * Defaults: serialized to JSON, no table group, null not allowed and kept in the database;
   * implementations override these as needed.
   */
  public default boolean isJsonSerialize()
  {
    return true;
  }

  public default String getTableGroup() {
	  return null;
   }	
  
  public default boolean isEnableNull() {
	  return false;
  }

  /**
   * Kept out of the database (no column).
   */
  public default boolean isDbIgnore() {
	  return false;
  }
  
}
