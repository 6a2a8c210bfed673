/*
 * Builds a backward-linked chain of nodes recording how navigation descends from a root entity
 * type through nested properties. The public constructor makes the root, which holds only a type
 * and has no Property or Previous. Each CreateNextNode overload returns a new child that points
 * back to the node it was called on and records the property followed and the type reached.
 * getPropertyPath walks the Previous links recursively to render the chain as a dot-joined name
 * path.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;

public final class PropertyStockNode
{
  private static final String ERROR_CODE = "??????";
  private static final String BOS_DATAENTITY = "bos-dataentity";
  private static final String DESCRIPTION = "构造CreateNextNode失败，构造参数:property不能为空！";
  private static final String PROPERTY_STOCK_NODE_1 = "PropertyStockNode_1";
  /**
   * Null only on the root node; getPropertyPath treats a null Property as the start of the path
   * and returns an empty string there.
   */
  public IDataEntityProperty Property;
  /**
   * Type reached at this node: the root type, the type passed in, or a collection's item type.
   */
  public IDataEntityType DataEntityType;
  public PropertyStockNode Previous;
  
  /**
   * Root constructor; a null type is rejected with ORMArgInvalidException, so every chain starts
   * from a real type.
   */
  public PropertyStockNode(IDataEntityType dt)
  {
    if (dt == null) {
      throw new ORMArgInvalidException("??????", ResManager.loadKDString("构造PropertyStockNode失败，构造参数:dt不能为空！", "PropertyStockNode_0", "bos-dataentity"));
    }
    
    this.DataEntityType = dt;
  }
  
  private PropertyStockNode(PropertyStockNode previousNode, IDataEntityProperty property, IDataEntityType dt)
  {
    this.Previous = previousNode;
    this.Property = property;
    this.DataEntityType = dt;
  }
  
  public PropertyStockNode CreateNextNode(IDataEntityProperty property, IDataEntityType dt)
  {
    if (property == null) {
      throw new ORMArgInvalidException("??????", ResManager.loadKDString("构造CreateNextNode失败，构造参数:property不能为空！", "PropertyStockNode_1", "bos-dataentity"));
    }
    
    if (dt == null) {
      throw new ORMArgInvalidException("??????", ResManager.loadKDString("构造CreateNextNode失败，构造参数:dt不能为空！", "PropertyStockNode_2", "bos-dataentity"));
    }
    
    return new PropertyStockNode(this, property, dt);
  }
  
  public PropertyStockNode CreateNextNode(IComplexProperty property, IDataEntityType complextype) {
    if (property == null) {
      throw new ORMArgInvalidException("??????", ResManager.loadKDString("构造CreateNextNode失败，构造参数:property不能为空！", "PropertyStockNode_1", "bos-dataentity"));
    }
    
    return new PropertyStockNode(this, property, complextype);
  }
  
  /**
   * The next node's type comes from property.getItemType(), so the chain continues into the
   * collection's element type without the caller supplying it.
   */
  public PropertyStockNode CreateNextNode(ICollectionProperty property) {
    if (property == null) {
      throw new ORMArgInvalidException("??????", ResManager.loadKDString("构造CreateNextNode失败，构造参数:property不能为空！", "PropertyStockNode_1", "bos-dataentity"));
    }
    
    return new PropertyStockNode(this, property, property.getItemType());
  }
  
  /**
   * Example: root, then property "entry", then property "qty" gives "entry.qty". The root yields
   * "", and the empty-length check keeps a leading dot off the first name.
   */
  public String getPropertyPath() {
    if (this.Property == null) {
      return "";
    }
    if (this.Previous != null) {
      String result = this.Previous.getPropertyPath();
      if (result.length() == 0) {
        return this.Property.getName();
      }
      return result + "." + this.Property.getName();
    }
    
    return this.Property.getName();
  }
}
