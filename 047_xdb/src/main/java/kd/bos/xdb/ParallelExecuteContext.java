package kd.bos.xdb;

/**
 * Carries the caller's context to a parallel worker: init on the caller, setup and clear on the
 * worker around its task.
 */
public interface ParallelExecuteContext {
	void init();

	void setup();

	void clear();

	boolean useArchiveRoute(String dbRoute);

	boolean writtenInTX(String dbRoute, String querySQL);
}
