// Stands in for the entity layer's entry property (kd.bos.entity.property.EntryProp), which is not part of this code:
// 038_orm's CrossDBORQuery loads it by name to tell entry properties apart (it maps them to their owner's key column).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * An entry property of the entity layer.
 */
public class EntryProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
}
