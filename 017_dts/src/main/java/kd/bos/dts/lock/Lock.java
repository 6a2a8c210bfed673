package kd.bos.dts.lock;

/**
 * A lock of a key, held until it is closed.
 */
public interface Lock extends AutoCloseable {
    boolean lock();

    @Override
    void close();
}
