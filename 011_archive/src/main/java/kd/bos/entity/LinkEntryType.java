// The entity layer (kd.bos.entity) as 011_archive loads it by name (ArchiveUtil): the row type of a link entry (source bill links).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The row type of a link entry.
 */
public class LinkEntryType extends DynamicObjectType implements IEntryType {
    public LinkEntryType(String name) {
        super(name);
    }

    @Override
    public IDataEntityProperty getSeqProperty() {
        return getProperty("seq");
    }
}
