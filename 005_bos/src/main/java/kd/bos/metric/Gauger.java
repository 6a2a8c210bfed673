package kd.bos.metric;

/**
 * A gauge holding the last value set.
 */
public class Gauger<T> implements Gauge<T> {
    private volatile T value;

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public T getValue() {
        return value;
    }
}
