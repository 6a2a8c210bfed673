/*
 * Holds the three parts of a multi-type base data filter value in final fields set once by the
 * constructor; toString writes them back in the bracketed multibasedata form.
 */
package kd.bos.orm.query;

import java.io.Serializable;

/**
 * The value of a filter on a multi-type base data property, written
 * multibasedata[baseDataName,joinProperty,value...].
 */
public class MultiBaseDataFilterValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String baseDataName;
    private final String joinProperty;
    /**
     * Serializing this object also serializes value, so a value whose class is not Serializable
     * makes writing it fail.
     */
    private final Object value;

    public MultiBaseDataFilterValue(String baseDataName, String joinProperty, Object value) {
        this.baseDataName = baseDataName;
        this.joinProperty = joinProperty;
        this.value = value;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public String getJoinProperty() {
        return joinProperty;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "multibasedata[" + baseDataName + "," + joinProperty + "," + value + "]";
    }
}
