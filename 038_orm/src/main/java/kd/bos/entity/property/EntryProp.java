package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * An entry property of the entity layer: a property holding an entity's entry rows. 038_orm's
 * CrossDBORQuery and QFullTextQuery and 039's DataSyncConfigCache load it by name to tell entry
 * properties apart.
 */
public class EntryProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
}
