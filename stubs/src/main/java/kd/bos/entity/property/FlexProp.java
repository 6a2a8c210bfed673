// Stand-in for the platform's entity metadata layer (kd.bos.entity, not part of this code): a flexible (auxiliary) base data property.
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
