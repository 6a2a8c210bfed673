package kd.bos.dataentity.entity;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * The values of one multilingual property, read from and written to the language rows of its
 * entity (one row per language, keyed by the rows' language id).
 */
public class OrmLocaleValue extends AbstractMap<String, String> implements ILocaleString {
    private final LocaleDynamicObjectCollection rows;
    private final DynamicSimpleProperty property;

    public OrmLocaleValue(LocaleDynamicObjectCollection rows, DynamicSimpleProperty property) {
        this.rows = rows;
        this.property = property;
    }

    @Override
    public String get(Object localeId) {
        return (String) rows.getValue(property, (String) localeId);
    }

    @Override
    public void setItem(String localeId, String value) {
        rows.setValue(property, localeId, value);
    }

    @Override
    public String put(String localeId, String value) {
        String old = get(localeId);
        setItem(localeId, value);
        return old;
    }

    /**
     * A copy of the rows' values at the time of the call.
     */
    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        Map<String, String> values = new LinkedHashMap<>();
        IDataEntityProperty localeId = rows.getLocaleIdProperty();
        for (DynamicObject row : rows) {
            values.put((String) localeId.getValueFast(row), (String) property.getValueFast(row));
        }
        return values.entrySet();
    }
}
