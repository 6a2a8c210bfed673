package kd.bos.xdb.engine.spec;

/**
 * A statement shape that needs its own treatment before routing.
 */
public interface SelfSharding {
	/**
	 * Rewrites the statement in place so that normal routing gives the right rows.
	 */
	void rewrite();
}
