package kd.bos.orm.query;

import java.io.Serializable;

/**
 * The filter on the referenced object of an exists/not exists filter.
 */
public class QFilterValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final QFilter value;

    public QFilterValue(QFilter value) {
        this.value = value;
    }

    public QFilter getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
