// The entity layer (kd.bos.entity) as 011_archive loads it by name (ArchiveUtil): a flexible (auxiliary) base data property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A flexible base data property.
 */
public class FlexProp extends BasedataProp {
    public FlexProp(String name, IDataEntityType complexType) {
        super(name, complexType);
    }
}
