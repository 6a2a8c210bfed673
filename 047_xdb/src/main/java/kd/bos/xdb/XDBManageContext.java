package kd.bos.xdb;

/**
 * While open on a thread, XDB runs its SQL as manager SQL: serially and on the main connection.
 */
public interface XDBManageContext extends AutoCloseable {
	@Override
	void close();
}
