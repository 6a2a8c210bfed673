/*
 * Modes that TX uses to decide whether a begin joins the current context.
 */
package kd.bos.db.tx;

public enum Propagation {
	SUPPORTS, REQUIRED, REQUIRES_NEW, NOT_SUPPORTED, NESTED;
}
