package kd.bos.dataentity;

/**
 * A value handed by reference: the method called sets argvalue for its caller to read.
 */
public final class RefObject<T> {
    public T argvalue;

    public RefObject() {
    }

    public RefObject(T refarg) {
        this.argvalue = refarg;
    }

    public T getValue() {
        return argvalue;
    }

    public void setValue(T value) {
        this.argvalue = value;
    }
}
