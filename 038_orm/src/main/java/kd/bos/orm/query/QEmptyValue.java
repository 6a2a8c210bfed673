package kd.bos.orm.query;

import java.io.Serializable;

/**
 * The "empty" value of a filter: null, 0 or a blank, by the property's type (exists/notExists).
 */
public final class QEmptyValue implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    private Object readResolve() {
        return value;
    }

    @Override
    public String toString() {
        return "QEmptyValue";
    }
}
