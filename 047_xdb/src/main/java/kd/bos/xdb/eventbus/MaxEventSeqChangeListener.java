package kd.bos.xdb.eventbus;

/**
 * Told when a channel's highest event sequence changes.
 */
@FunctionalInterface
interface MaxEventSeqChangeListener {
	void onChanged(long seq);
}
