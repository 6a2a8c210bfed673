package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A multi-language text property of the entity layer (its texts in the entity's language table
 * &lt;table&gt;_l). 039's DataSyncConfigCache loads it by name to tell an entity with such fields.
 */
public class MuliLangTextProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;
}
