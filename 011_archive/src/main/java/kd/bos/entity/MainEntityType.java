// The entity layer (kd.bos.entity) as 011_archive loads it by name (ArchiveUtil): the type of a main entity (bill or base data).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of a main entity (its display name: DynamicObjectType's).
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }
}
