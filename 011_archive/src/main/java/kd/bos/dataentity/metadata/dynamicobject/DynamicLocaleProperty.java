package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;

/**
 * The property holding an entity's multilingual rows (its _L table): a collection whose items are
 * the language rows.
 */
public class DynamicLocaleProperty extends DynamicProperty implements ICollectionProperty, ILocaleProperty {

    private final IDataEntityType itemType;

    public DynamicLocaleProperty(String name, IDataEntityType itemType) {
        super(name, Object.class, null);
        this.itemType = itemType;
    }

    @Override
    public IDataEntityType getItemType() {
        return itemType;
    }
}
