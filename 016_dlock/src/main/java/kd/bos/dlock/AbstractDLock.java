package kd.bos.dlock;

/**
 * Base of the DLocks the managers make; also tells which accounts have locks in its store.
 */
public abstract class AbstractDLock implements DLock {

    protected static final String[] empty_strings = new String[0];

    /**
     * The ids of the accounts that have a lock root in this lock's store, sorted.
     */
    public abstract String[] getLockAccountIds();
}
