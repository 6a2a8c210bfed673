package kd.bos.xdb.util;

/**
 * A close callback that throws no checked exception.
 */
@FunctionalInterface
public interface Closeable extends AutoCloseable {
	@Override
	void close();
}
