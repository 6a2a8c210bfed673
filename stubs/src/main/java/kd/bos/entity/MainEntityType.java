// Stand-in for the platform's entity metadata layer (kd.bos.entity, not part of this code): the type of a main entity (bill or base data).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of a main entity, with the name it is shown under.
 */
public class MainEntityType extends DynamicObjectType {

    private String displayName;

    public MainEntityType(String name) {
        super(name);
    }

    public String getDisplayName() {
        return displayName == null ? getName() : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
