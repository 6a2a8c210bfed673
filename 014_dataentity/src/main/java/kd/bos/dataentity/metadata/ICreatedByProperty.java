/*
 * Marker subtype of ISimpleProperty that adds no members; IDataEntityType.getCreatedByProperty
 * returns this type.
 */
package kd.bos.dataentity.metadata;

public abstract interface ICreatedByProperty
  extends ISimpleProperty
{
}
