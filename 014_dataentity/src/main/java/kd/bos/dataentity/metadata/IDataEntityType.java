/*
 * Describes an entity type. It creates instances and exposes its property collection, primary key
 * and sort properties. It also tracks per-instance state such as dirtiness, the from-database mark
 * and primary-key snapshots. The created-by, create-time, modifier and modify-time properties
 * return null unless a type overrides them.
 */
package kd.bos.dataentity.metadata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public abstract interface IDataEntityType extends IMetadata
{
  public abstract Object createInstance();
  
  public abstract Object createInstance(boolean shouldCheckAccessControl);
  
  /**
   * Falls back to getName() from IMetadata, so a type without an extension name reports its plain
   * name.
   */
  public default String getExtendName(){
	  return this.getName();
  }
  
  public abstract void setAlias(String alias);
 
  public abstract Object getDataEntityReferenceSchema();
 
  public abstract void setDataEntityReferenceSchema(Object schema);
  
  public abstract DataEntityPropertyCollection getProperties();
  
  public default String getVersion() {
	  return "";
  }
  
  /**
   * Returns null unless overridden, so callers of this and the three getters below must check for
   * null before use.
   */
  public default IModifyTimeProperty getModifyTimeProperty() {
	  return null;
  }
  
  public default IModifierProperty getModifierProperty() {
	  return null;
  }
  
  public default ICreateTimeProperty getCreateTimeProperty() {
	  return null;
  }
  
  public default ICreatedByProperty getCreatedByProperty() {
	  return null;
  }
  
  public abstract ISimpleProperty getPrimaryKey();
  
  public abstract List<ISimpleProperty> getSortProperties();
  
  public abstract DataEntityTypeFlag getFlag();
  
  public abstract boolean isDirty(Object dataEntity);
  
  public abstract boolean isEmpty(Object dataEntity);
  
  public abstract DataEntityCacheType getCacheType();
  
  public abstract String getDBRouteKey();
  
  public abstract List<IDataEntityProperty> getDirtyProperties(Object dataEntity);
  
  public abstract List<IDataEntityProperty> getDirtyProperties(Object dataEntity, boolean changedWhenUnequal);
  
  public abstract void setDirty(Object dataEntity, boolean dirty);
  
  public abstract void setFromDatabase(Object dataEntity);
  
  public abstract void setFromDatabase(Object dataEntity, boolean shouldCheckAccessControl);
  
  public abstract PkSnapshotSet getPkSnapshot(Object dataEntity);
  
  public default boolean isQueryObj(Object entity){
	  return false;
  }
  
  public abstract void setPkSnapshot(Object dataEntity, PkSnapshotSet pkSnapshotSet);
  
  public abstract IDataEntityType getParent();
  
  public abstract Object getParent(Object dataEntity);
  
  public abstract List<IDataEntityProperty> getJsonSerializerProperties();
  
  public default void checkUnmodifiable() {
  }
  
  /**
   * Returns a fresh empty HashSet on each call, so a caller that adds to it affects no other
   * caller.
   */
  public default Set<String> getFullIndexFields() {
      return new HashSet<>();
  }
  
  public abstract boolean isFullIndexDataSynced();
  
}
