package kd.bos.xdb.cache;

/**
 * A cache whose entries are dropped instead of handed on when its work was rolled back.
 */
public interface RollbackableCache extends Cache {
	boolean isRollbacked();

	void setRollbacked(boolean rollbacked);
}
