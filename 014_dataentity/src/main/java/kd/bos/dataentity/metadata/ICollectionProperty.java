/*
 * Describes a property holding a collection of child entities, each of type getItemType(). By
 * default there is no foreign-key field name and no entry info, and entries are marked as
 * required.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.EntryInfo;

public abstract interface ICollectionProperty
  extends IDataEntityProperty
{
  public abstract IDataEntityType getItemType();
  
  public default String getFkFieldName(){
	  return null;
  }
  
  public default boolean isEntryMustInput() {
	  return true;
  }

public default EntryInfo getEntryInfo(Object dataEntity) {
	return null;
}
}
